package ovh.oft.micrecorder;

import android.os.Binder;

/**
 * Binder handed to clients bound to the record service.
 */
public final class RecordBinder extends Binder {
    /**
     * The service argument is not kept.
     */
    RecordBinder(RecordService service) {
    }
}
