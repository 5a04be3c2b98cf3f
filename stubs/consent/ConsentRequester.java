// Stand-in for the User Messaging Platform's consent server requests (the consent SDK and its
// server are not here). Without a server the device's region decides, as the server would by
// the user's location: privacy options are required in the European Economic Area, the United
// Kingdom and Switzerland (status 3, and a form is loaded), elsewhere not (status 2).
// For example a de-DE configuration gives 3, en-US gives 2.
package consent;

import android.content.Context;

import consentform.ConsentRequest;

import java.util.concurrent.Executor;

public final class ConsentRequester {
    private static final String REGIONS =
            " AT BE BG CH CY CZ DE DK EE ES FI FR GB GR HR HU IE IS IT LI LT LU LV MT NL NO PL PT RO SE SI SK ";

    public final ConsentInfoImpl info;
    public final Executor executor = MainThread.handler::post;

    public ConsentRequester(ConsentInfoImpl info) {
        this.info = info;
    }

    public void update(Context context, ConsentRequest params) {
        String country = context.getResources().getConfiguration().locale.getCountry();
        boolean required = country.length() == 2 && REGIONS.contains(" " + country + " ");
        if (required && info.formState.formRef.get() == null) {
            info.formState.load();
        }
        info.status = required ? 3 : 2;
    }
}
