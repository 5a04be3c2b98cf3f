package image.listeners;

import r5.g_2;

public final class ImageRequestState {
    public g_2 imageInfo;
    public Object image;
    /**
     * -1 marks that no status has been set yet. reset returns all fields to this initial state.
     */
    public int status = -1;

    public final void reset() {
        this.image = null;
        this.imageInfo = null;
        this.status = -1;
    }

}
