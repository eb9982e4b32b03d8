/*
 * Limits how many AsyncResources are dispatched at once: enqueue and onItemDone both call
 * drainQueue, which keeps picking the best pending item and handing it to the Dispatcher while
 * inFlightCount stays under the current limit. The limit drops to 1 while the CanvasAttach
 * listener reports ready, and stays at 1 until 300 ms past the time its getHandle returns.
 */
package com.seldanix.forge.Resource;

import com.seldanix.forge.Compontents.CanvasAttach;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ResourceScheduler {
    interface Dispatcher {
        void dispatch(AsyncResource item);
    }

    private AsyncResourceManager manager;
    protected int limit;
    /**
     * Incremented before each dispatch and decremented by onItemDone; the dispatcher has to call
     * onItemDone once per item, or its slot is never freed.
     */
    protected AtomicInteger inFlightCount = new AtomicInteger(0);
    protected final ArrayList<AsyncResource> pending = new ArrayList<>();
    protected CanvasAttach provider;
    Dispatcher listener = null;
    private boolean throttled = false;

    public ResourceScheduler(AsyncResourceManager manager, CanvasAttach provider, int limit, Dispatcher listener, String tag) {
        this.listener = listener;
        this.manager = manager;
        this.limit = limit;
        this.provider = provider;
    }

    /**
     * Scans pending from newest to oldest, dropping cancelled items, then removes and returns the
     * chosen item, or null if none is left.
     */
    private AsyncResource selectNextItem() {
        AsyncResource bestItem = null;
        int basePoint = manager.getCurrentSwapCount();
        synchronized (pending) {
            for (int i = pending.size() - 1; i >= 0; i--) {
                AsyncResource candidate = pending.get(i);
                if (candidate.isCancelled()) {
                    pending.remove(i);
                    continue;
                }
                AsyncResource.DecodeBudget candidateBudget = candidate.getBudget();
                int candidateAge;
                // Age counts swaps since maxCount on a counter that wraps at 512: with basePoint 2
                // and maxCount 510, age is 2 + 512 - 510 = 4.
                if (candidateBudget.maxCount > basePoint) {
                    candidateAge = basePoint + 512 - candidateBudget.maxCount;
                } else {
                    candidateAge = basePoint - candidateBudget.maxCount;
                }
                if (bestItem == null) {
                    bestItem = candidate;
                    continue;
                } else {
                    AsyncResource.DecodeBudget bestBudget = bestItem.getBudget();
                    int bestAge;
                    if (bestBudget.maxCount > basePoint) {
                        bestAge = basePoint + 512 - bestBudget.maxCount;
                    } else {
                        bestAge = basePoint - bestBudget.maxCount;
                    }
                    boolean smaller = candidateBudget.maxHeight < bestBudget.maxHeight || candidateBudget.maxHeight == bestBudget.maxHeight && candidateBudget.maxWidth < bestBudget.maxWidth;
                    // Items aged 3 or less beat older ones; within the same group the smaller one
                    // wins, comparing maxHeight then maxWidth. Equal sizes keep the earlier pick,
                    // so the newest such item is chosen.
                    if (candidateAge <= 3 && bestAge <= 3 && smaller || candidateAge > 3 && bestAge > 3 && smaller) {
                        bestItem = candidate;
                    } else if (candidateAge <= 3 && bestAge > 3) {
                        bestItem = candidate;
                    }
                }
            }
            if (bestItem != null) {
                pending.remove(bestItem);
            }
        }
        return bestItem;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void onItemDone() {
        inFlightCount.decrementAndGet();
        drainQueue();
    }

    public void drainQueue() {
        while (canDispatch()) {
            AsyncResource next = selectNextItem();
            if (next == null) {
                break;
            }
            inFlightCount.incrementAndGet();
            listener.dispatch(next);
        }
    }

    public void enqueue(AsyncResource item) {
        synchronized (pending) {
            pending.add(item);
        }
        drainQueue();
    }

    protected boolean canDispatch() {
        int currentLimit = limit;

        // While the listener is ready only one item may run; once it is not, the limit stays at 1
        // until 300 ms after the time getHandle returns.
        if (provider.getListener().isReady()) {
            throttled = true;
            currentLimit = 1;
        } else if (throttled) {
            long cooldownSince = System.currentTimeMillis() - provider.getListener().getHandle();
            if (cooldownSince >= 300) {
                throttled = false;
                currentLimit = limit;
            } else {
                currentLimit = 1;
            }
        }

        return inFlightCount.get() < currentLimit;
    }
}
