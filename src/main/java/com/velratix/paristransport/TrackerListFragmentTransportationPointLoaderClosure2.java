package com.velratix.paristransport;

class TrackerListFragmentTransportationPointLoaderClosure2
implements Runnable {
    final TrackerListFragment.TransportationPointLoader loader;

    TrackerListFragmentTransportationPointLoaderClosure2(TrackerListFragment.TransportationPointLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        ((TrackerListFragment) TrackerListFragment.TransportationPointLoader.mFragmentRef.get()).hideLoadingDialog();
    }
}
