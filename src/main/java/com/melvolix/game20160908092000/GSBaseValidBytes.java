/*
 * Pairs a byte array with the count of its leading bytes that hold data. Readers copy from index 0
 * up to that count.
 */
package com.melvolix.game20160908092000;

//有效的字节信息收集对象。
public class GSBaseValidBytes {
    public byte[] bytes = null;
    public int validBytesCount = 0;
    public GSBaseValidBytes() {
    }
    public GSBaseValidBytes(byte[] bytes,int validBytesCount){
        this.bytes = bytes;
        this.validBytesCount = validBytesCount;
    }
}
