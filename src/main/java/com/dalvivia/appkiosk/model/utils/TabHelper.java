/*
 * Keeps a process-wide stack of opened tab ids and a flag for whether a feed should be shown. Ids
 * are pushed with addLastOpenedTab and popped most recent first with getLastOpenedTabAndRemove,
 * while compareLastWithCurrentTab inspects the top without removing it.
 */
package com.dalvivia.appkiosk.model.utils;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;

public class TabHelper {

    /**
     * A last-in-first-out queue, so the head is the most recently added id. The field is static,
     * so the queue is shared process-wide.
     */
    private static final Queue<String> mOpenedTabs = Collections.asLifoQueue(new ArrayDeque<>());
    private static boolean mNeedShowFeed = false;

    private TabHelper() {
    }

    public static boolean hasLastOpenedTabs() {
        return !mOpenedTabs.isEmpty();
    }


    /**
     * Removing first keeps each id at most once and moves it to the head: adding A, B, then A
     * again leaves A on top with B below it.
     */
    public static void addLastOpenedTab(String tabId) {
        removeTabByTabId(tabId);
        mOpenedTabs.add(tabId);
    }

    public static void removeTabByTabId(String tabId) {
        if (mOpenedTabs.contains(tabId)) {
            for (Iterator<String> iterator = mOpenedTabs.iterator(); iterator.hasNext(); ) {
                String openedTabId = iterator.next();
                if (openedTabId.equals(tabId)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns null when the stack is empty.
     */
    public static String getLastOpenedTabAndRemove() {
        return mOpenedTabs.poll();
    }

    /**
     * True only when tabId is the most recently added id; the isEmpty check keeps element() from
     * throwing on an empty queue.
     */
    public static boolean compareLastWithCurrentTab(String tabId) {
        return !mOpenedTabs.isEmpty() && mOpenedTabs.contains(tabId) && mOpenedTabs.element().equals(tabId);
    }

    public static void clearTabsQueue() {
        if (!mOpenedTabs.isEmpty()) {
            mOpenedTabs.clear();
        }
    }

    public static boolean isNeedShowFeed() {
        return mNeedShowFeed;
    }

    public static void setNeedShowFeed(boolean needShowFeed) {
        mNeedShowFeed = needShowFeed;
    }
}
