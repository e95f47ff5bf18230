package com.velratix.paristransport;

class TrackerListFragmentTransportationPointLoaderClosure
implements Runnable {
    final TrackerListFragment.TransportationPointLoader loader;

    TrackerListFragmentTransportationPointLoaderClosure(TrackerListFragment.TransportationPointLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        ((TrackerListFragment) TrackerListFragment.TransportationPointLoader.mFragmentRef.get()).showLoadingDialog();
    }
}
