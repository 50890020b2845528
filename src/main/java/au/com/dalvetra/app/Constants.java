package au.com.dalvetra.app;

/**
 * Framework-wide constants.
 */
public interface Constants {
    /**
     * Intent extra carrying the android.os.Message of a framework broadcast.
     */
    String MESSAGE_BROADCAST = "TYODROID_MESSAGE_BROADCAST";
}
