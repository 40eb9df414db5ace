package com.core.listeners;

/** Type of NewsAdapter's callback argument; the app passes none and calls nothing on it. */
public interface NewsCallback {
}
