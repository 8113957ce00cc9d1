package ovh.oft.micrecorder;

import android.os.Binder;

/**
 * Binder handed to clients bound to the play service.
 */
public final class PlayBinder extends Binder {
    /**
     * The service argument is not kept.
     */
    public PlayBinder(PlayService service) {
    }
}
