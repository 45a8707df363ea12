package com.talvotor.musicstudio3;

/**
 * Adapts StudioController.updateTime to a Runnable so it can be registered as an Event listener.
 */
final class OwnerTask implements Runnable {
    final StudioController owner;
    OwnerTask(StudioController aOwner) {
        owner = aOwner;
    }
    public final void run() {
    	owner.updateTime();
    }
}
