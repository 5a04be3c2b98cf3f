/*
 * A process-wide list of image data sources, filled one at a time and closed all at once.
 */
package app.images;

import com.facebook.datasource.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the image prefetches that the headlines list starts while it scrolls, so that loading
 * another feed can drop the ones still running for the previous feed (cancelAll).
 */
public final class ImageTaskManager {

    public static final ImageTaskManager instance = new ImageTaskManager();

    public final List<DataSource<?>> tasks = new ArrayList<>();

    public static ImageTaskManager getInstance() {
        return instance;
    }

    /**
     * add and cancelAll lock the same instance, so a task added during cancelAll waits and then
     * goes into the emptied list.
     */
    public synchronized void add(DataSource<?> task) {
        tasks.add(task);
    }

    /** Closes every task; a finished one is closed too, which only releases it. */
    public synchronized void cancelAll() {
        for (DataSource<?> task : tasks) task.close();
        // Clearing after closing drops the references, so no source is kept or closed twice.
        tasks.clear();
    }
}
