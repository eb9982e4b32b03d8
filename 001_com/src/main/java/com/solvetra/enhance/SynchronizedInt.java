package com.solvetra.enhance;

/**
 * 线程同步的int
 *
 */
public class SynchronizedInt {

    /**
     * Reads and writes go through synchronized accessors; the constructor sets value without the
     * lock.
     */
    int value;

    /**
     * 构造函数
     *
     * @param value 值
     */
    public SynchronizedInt(int value) {
        this.value = value;
    }

    /**
     * 获取值
     *
     * @return 值
     */
    public synchronized int getValue() {
        return value;
    }

    /**
     * 设置值
     *
     * @param value 值
     */
    public synchronized void setValue(int value) {
        this.value = value;
    }
}
