/*
 * Handles a successful load callback. requestHandle is dropped in every case. An attempt that is
 * stale or no longer pending destroys the ad and reports 8 with 305. Otherwise loading is cleared,
 * status 3 is reported with the ad's price as its second argument, and verifyAndShow checks
 * everything again before showing.
 */
package com.qq.e.comm.plugin.adstatus;

class LoadSuccessTask implements Runnable {

    final RequestListener listener;
    final TimedAdLoader.LoadedAd ad;

    LoadSuccessTask(RequestListener listener, TimedAdLoader.LoadedAd ad) {
        this.listener = listener;
        this.ad = ad;
    }

    @Override
    public void run() {
        listener.task.controller.requestHandle = null;
        if (listener.task.controller.state != 1
                || !listener.task.controller.isActiveToken(listener.token)) {
            if (ad != null) {
                ad.destroy();
            }
            listener.task.controller.reportStatus(8, 305);
            return;
        }
        listener.task.controller.loading = false;
        int price = ad.getPrice();
        listener.task.controller.reportStatus(3, price);
        listener.task.controller.verifyAndShow(listener.request, ad);
    }
}
