/*
 * Keeps the user's virtual-currency balance in a singleton, persisted in shared preferences and
 * published to java.util.Observer listeners. addCurrencyDelta applies a change on the main looper
 * and clamps it. It then adds the amount actually applied to a pending delta kept in a separate
 * preference. When the device is connected, the user is logged in and no update is running, the
 * pending total goes to the server through CurrencyUpdaterTask. On success, the server's coin
 * count plus any delta gathered in the meantime becomes the balance; on failure, the total is put
 * back as pending.
 */
package com.elmerel.common.modules;

import android.os.Looper;
import android.util.Log;

import app.contracts.Observable2;
import app.contracts.Observer2;
import com.elmerel.common.utilities.ImmediateHandler;
import com.elmerel.common.utilities.Utilities;

import java.util.Observable;
import java.util.Observer;

public class DataRefresher {

    public static class CurrencyChangeEvent {
        public int amount;

        CurrencyChangeEvent(int amount) {
            this.amount = amount;
        }

    }

    private class CurrencyBalance extends Observable {
        /**
         * Starts from the saved amount, or 50 when none has been saved.
         */
        int amount = SharedPrefsHelper.getIntOrDefault("PREF_AMOUNT_OF_VIRTUAL_CURRENCY", 50);

        /**
         * Returns the change actually applied after clamping. For example, with amount 99990 and a
         * delta of 20, the amount becomes 99999 and the method returns 9.
         */
        private int addAndGetChange(int pDelta) {
            int prev = amount;
            setAmount(amount + pDelta);
            return amount - prev;
        }

        /**
         * Clamps the value to 0..99999. It persists and notifies observers with a
         * CurrencyChangeEvent only when the value really changed, so setting the same amount again
         * is silent.
         */
        private synchronized void setAmount(int pAmount) {
            int prev = amount;
            amount = pAmount;
            if (amount > 99999)
                amount = 99999;
            else if (amount < 0)
                amount = 0;

            if (amount != prev) {
                SharedPrefsHelper.putInt("PREF_AMOUNT_OF_VIRTUAL_CURRENCY", amount);
                setChanged();
                notifyObservers(new CurrencyChangeEvent(amount));
            }
        }
    }

    private CurrencyBalance balance = new CurrencyBalance();
    private CurrencyUpdaterTask currencyTask;
    /**
     * Guards against starting a second server update while one is in flight; it is cleared in the
     * task callback.
     */
    private boolean updating = false;

    ImmediateHandler mainHandler = new ImmediateHandler(Looper.getMainLooper());


    private static DataRefresher instance = new DataRefresher();

    private DataRefresher() {
    }

    public static DataRefresher getInstance() {
        return instance;
    }

    public void addBalanceObserver(Observer pObserver) {
        balance.addObserver(pObserver);
    }

    public void removeBalanceObserver(Observer pObserver) {
        balance.deleteObserver(pObserver);
    }

    public int getBalance() {
        return balance.amount;
    }

    public void start() {
    }

    public void resetBalance() {
        balance.setAmount(50);
    }

    public void addCurrencyDelta(final int pValueToAdd) {
        mainHandler.postImmediate(new Runnable() {
            @Override
            public void run() {
                final int delta = balance.addAndGetChange(pValueToAdd);

                // Total to sync is the saved pending delta plus the change just applied: for
                // example, pending 5 and applied 3 give 8.
                final int deltaTotal = SharedPrefsHelper.getIntOrDefault("PREF_VIRTUAL_CURRENCY_DELTA", 0) + delta;


                if (!updating && Utilities.isConnected() && ApplicationData.getInstance().getUserDetails().isLoggedInUser()) {
                    updating = true;

                    // Pending is zeroed before the request, so changes made while it runs build up
                    // from zero and are added to the server's coins when it succeeds.
                    SharedPrefsHelper.putInt("PREF_VIRTUAL_CURRENCY_DELTA", 0);
                    Log.i("VirtualCurrencyUpdater", "value to add: " + String.valueOf(pValueToAdd));
                    Log.i("VirtualCurrencyUpdater", "value that added: " + String.valueOf(delta));
                    Log.i("VirtualCurrencyUpdater", "delta: " + String.valueOf(deltaTotal));
                    currencyTask = new CurrencyUpdaterTask(new Observer2() {
                        @Override
                        public void onUpdate(Observable2 pResponse) {
                            if (pResponse.isFailed() || currencyTask.result == null) {
                                // On failure, deltaTotal is added back to whatever became pending
                                // meanwhile, so neither amount is lost.
                                SharedPrefsHelper.putInt("PREF_VIRTUAL_CURRENCY_DELTA", SharedPrefsHelper.getIntOrDefault("PREF_VIRTUAL_CURRENCY_DELTA", 0) + deltaTotal);
                                Log.i("VirtualCurrencyUpdater", "task failed delta: " + String.valueOf(deltaTotal));
                            } else {
                                Log.i("VirtualCurrencyUpdater", "_CurrencyUpdaterTask._Model.Coins: " + String.valueOf(currencyTask.result.Coins) + " delta: " + String.valueOf(deltaTotal));
                                balance.setAmount(currencyTask.result.Coins + SharedPrefsHelper.getIntOrDefault("PREF_VIRTUAL_CURRENCY_DELTA", 0));
                            }
                            updating = false;
                        }
                    }, 50, deltaTotal);
                    currencyTask.start();
                } else {
                    // Offline, logged out, or an update already running: the whole total stays
                    // pending for a later call.
                    int deltaHolder = deltaTotal;
                    Log.i("VirtualCurrencyUpdater", " save delta in sharedPreference " + String.valueOf(balance.amount) + " delta: " + String.valueOf(deltaHolder));
                    SharedPrefsHelper.putInt("PREF_VIRTUAL_CURRENCY_DELTA", deltaHolder);
                }
            }
        });
    }
}
