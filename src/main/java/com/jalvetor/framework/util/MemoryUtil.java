package com.jalvetor.framework.util;

import android.os.Environment;
import android.os.StatFs;

/**
 * 메모리 사용량 구하는 함수들
 */
public class MemoryUtil {

    /**
     * 외부메모리의 전체 크기를 리턴한다.
     * 
     * @return bytes
     */
    public static long getTotalSizeBytesExternalStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                .getPath());
        long sdAvailSize = (long) stat.getBlockSize()
                * stat.getBlockCount();

        return sdAvailSize;
    }

    /**
     * 외부메모리의 남은 용량을 리턴한다.
     * 
     * @return bytes
     */
    public static long getAvailableSizeBytesExternalStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                .getPath());
        long sdAvailSize = (long) stat.getBlockSize()
                * stat.getAvailableBlocks();

        return sdAvailSize;
    }

    /**
     * 잡혀있는 총 메모리 크기을 리턴한다.
     * 
     * @return bytes
     */
    public static long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    /**
     * 사용가능한 메모리 크기를 리턴한다.
     * 
     * @return bytes
     */
    public static long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }
}
