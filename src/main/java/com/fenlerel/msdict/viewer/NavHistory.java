package com.fenlerel.msdict.viewer;

import java.util.ArrayList;

class NavHistory {

    class HistoryEntry {
        String url;
        int scrollPosition = 0;
    }

    ArrayList<HistoryEntry> entries = new ArrayList<>();
    int currentIndex = -1;

    public String getUrl(int i) {
        return entries.get(i).url;
    }

    public void truncateForward() {
        int i = currentIndex + 1;
        while (entries.size() > i) {
            entries.remove(i);
        }
    }

    public void push(String url) {
        if (entries.size() > 0) {
            if (url != null) {
                if (url.equals(currentUrl()))
                    return;
            } else {
                if (currentUrl() == null) {
                    return;
                }
            }
        }
        currentIndex++;
        while (entries.size() > currentIndex) {
            entries.remove(currentIndex);
        }
        HistoryEntry newEntry = new HistoryEntry();
        newEntry.url = url;
        entries.add(newEntry);
    }

    public int getScrollPosition(int position) {
        return entries.get(position).scrollPosition;
    }

    public boolean canGoBack() {
        return currentIndex > 0;
    }

    public void goBack() {
        if (canGoBack()) {
            currentIndex--;
        } else {
            throw new RuntimeException ("OPSS");
        }
    }

    public void setScrollPosition(int i) {
        entries.get(currentIndex).scrollPosition = i;
    }

    public String currentUrl() {
        return entries.get(currentIndex).url;
    }

    public int currentScrollPosition() {
        return entries.get(currentIndex).scrollPosition;
    }

    public int size() {
        return entries.size();
    }

}
