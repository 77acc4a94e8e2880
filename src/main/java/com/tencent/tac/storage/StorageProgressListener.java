/*
 * Callback that receives one progress value of type T per report.
 */
package com.tencent.tac.storage;

public interface StorageProgressListener<T> {

    void onProgress(T progress);
}
