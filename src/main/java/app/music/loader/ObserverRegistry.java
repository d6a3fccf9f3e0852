package app.music.loader;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Observer pattern with normal observers.
 */
public class ObserverRegistry {
    /**
     * The id handed to the next declared event
     */
    public static int nextEventId = 1;

    /**
     * A static map of all the observers
     */
    public static final SparseArray<ArrayList<Observer>> observers = new SparseArray<>();

    /**
     * Pending observer removals
     */
    public static final SparseArray<ArrayList<Observer>> pendingRemovals =
            new SparseArray<>();

    /**
     * Pending observer additions
     */
    public static final SparseArray<ArrayList<Observer>> pendingAdditions =
            new SparseArray<>();

    /**
     * Keep track of nested calls to notify
     */
    public static int notifyDepth = 0;

    // Event ids, assigned in sequence starting at 1
    public static final int PLAYER_STATE = nextEventId++;

    /**
     * Static initializers run in textual order, so PLAYER_STATE gets 1, SONG_STARTED gets 2, and so
     * on up to LIBRARY_CHANGED = 17, leaving nextEventId at 18. nextEventId must stay declared above
     * these constants. Inserting or reordering a constant renumbers every constant after it.
     */
    public static final int SONG_STARTED = nextEventId++;

    public static final int PLAYBACK_PROGRESS = nextEventId++;

    public static final int PLAYBACK_PAUSED = nextEventId++;

    public static final int PLAYBACK_STOPPED = nextEventId++;

    public static final int SERVICE_STOPPED = nextEventId++;

    public static final int QUEUE_CLEARED = nextEventId++;

    public static final int SHUFFLE_CHANGED = nextEventId++;

    public static final int REPEAT_MODE_CHANGED = nextEventId++;

    public static final int QUEUE_ITEM_MOVED = nextEventId++;

    public static final int QUEUE_ITEM_REMOVED = nextEventId++;

    public static final int QUEUE_ITEM_ADDED = nextEventId++;

    public static final int SONG_DELETED = nextEventId++;

    public static final int FAVORITE_CHANGED = nextEventId++;

    public static final int PLAYLIST_SONGS_ADDED = nextEventId++;

    public static final int PLAYLIST_SONG_REMOVED = nextEventId++;

    public static final int LIBRARY_CHANGED = nextEventId++;

    /**
     * Adds an observer for an event.
     * While {@link #notifyObservers} is running, the addition is
     * deferred until the notification ends.
     *
     * @param observer The observer object.
     * @param eventType The event id.
     * @see #notifyObservers
     */
    public static void addObserver(Observer observer, int eventType) {
        // Queued additions skip the duplicate check for now. It applies when they are replayed
        // through addObserver after the outermost notification.
        if (notifyDepth != 0) {
            ArrayList<Observer> observerList =
                    pendingAdditions.get(eventType);
            if (observerList == null) {
                observerList = new ArrayList<>();
                pendingAdditions.put(eventType, observerList);
            }
            observerList.add(observer);
            return;
        }
        ArrayList<Observer> observerList = observers.get(eventType);
        if (observerList == null) {
            observerList = new ArrayList<>();
            observers.put(eventType, observerList);
        }
        // Don't allow duplicates
        if (observerList.contains(observer)) {
            return;
        }
        observerList.add(observer);
    }

    /**
     * Notify all observers that are tracking an event.
     *
     * @param eventType The event id.
     * @param args A list of optional parameters to be passed to
     * observers.
     * @see #addObserver
     */
    public static void notifyObservers(int eventType, Object... args) {
        // The depth counter lets onEvent call notifyObservers again. Adds and removes are queued
        // while it is nonzero, so the for-each below never sees its list change mid-iteration.
        ++notifyDepth;
        ArrayList<Observer> observerList = observers.get(eventType);
        if (observerList != null && !observerList.isEmpty()) {
            for (Observer o : observerList) {
                o.onEvent(eventType, args);
            }
        }

        // Only the outermost call replays the queues. Removals run before additions, so an
        // observer removed and then added during one notification ends up registered.
        if (--notifyDepth == 0) {
            if (pendingRemovals.size() != 0) {
                for (int i = 0; i < pendingRemovals.size(); i++) {
                    int key = pendingRemovals.keyAt(i);
                    ArrayList<Observer> observerRemoveList =
                            pendingRemovals.get(key);
                    for (Observer o : observerRemoveList) {
                        // notifyDepth is zero here, so this removes directly instead of queueing
                        // again.
                        removeObserver(o, key);
                    }
                }

                pendingRemovals.clear();
            }

            if (pendingAdditions.size() != 0) {
                for (int i = 0; i < pendingAdditions.size(); i++) {
                    int key = pendingAdditions.keyAt(i);
                    ArrayList<Observer> pendingAddList =
                            pendingAdditions.get(key);
                    for (Observer o : pendingAddList) {
                        addObserver(o, key);
                    }
                }

                pendingAdditions.clear();
            }
        }
    }

    /**
     * Removes an observer for an event.
     * While {@link #notifyObservers} is running, the removal is
     * deferred until the notification ends.
     *
     * @param observer The observer object.
     * @param eventType The event id.
     */
    public static void removeObserver(Observer observer, int eventType) {
        if (notifyDepth != 0) {
            ArrayList<Observer> observerRemovesList =
                    pendingRemovals.get(eventType);
            if (observerRemovesList == null) {
                observerRemovesList = new ArrayList<>();
                pendingRemovals.put(eventType, observerRemovesList);
            }
            observerRemovesList.add(observer);
            return;
        }
        ArrayList<Observer> observerList = observers.get(eventType);
        // Only addObserver creates the list, so an event never observed has none to remove from.
        if (observerList != null) {
            observerList.remove(observer);
        }
    }

    /**
     * Tests if there are observers or not.
     */
    public static boolean hasNoObservers() {
        // Lists are only emptied, never dropped, so an event whose observers were all removed
        // still counts as having none.
        if (observers.size() == 0) {
            return true;
        }
        for (int i = 0; i < observers.size(); i++) {
            if (!observers.valueAt(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Receives the events it was registered for.
     */
    public interface Observer {

        /**
         * Called on an observer event.
         *
         * @param eventType The event id.
         * @param args A list of optional parameters. Each event cast
         * args to a given type.
         */
        void onEvent(int eventType, Object... args);
    }
}
