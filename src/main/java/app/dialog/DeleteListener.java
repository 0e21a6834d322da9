package app.dialog;

/**
 * Receives the confirmation of an ItemDeleteDialog; the implementer deletes the item.
 */
public interface DeleteListener {
    /**
     * Called when the user taps Delete.
     */
    void onDeleteConfirmed();
}
