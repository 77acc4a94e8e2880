/*
 * Callback pair for a task's end; both sides receive a T.
 */
package com.tencent.tac.storage;

public interface StorageResultListener<T> {

    void onSuccess(T result);

    void onFailure(T result);
}
