/*
 * Shows the loading dialog of the fragment reached through the loader class's static fragment
 * reference when run, so that reference must hold a fragment then.
 */
package com.velratix.paristransport;

class ShowLoadingDialogRunnable
implements Runnable {
    final TrackerListFragment.TransportationPointLoader loader;

    ShowLoadingDialogRunnable(TrackerListFragment.TransportationPointLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        TrackerListFragment.TransportationPointLoader.mFragmentRef.get().showLoadingDialog();
    }
}
