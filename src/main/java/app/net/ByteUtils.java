/*
 * Static helpers that convert between byte arrays and hex text, integers of chosen width and byte
 * order, Base64 text and formatted times, plus numeric clamping. Each method works only on its
 * arguments except formatTime. formatTime keeps one SimpleDateFormat and its pattern in the static
 * fields sdf and sPattern, and is synchronized so the two stay consistent. The fixed-width readers
 * and the BE writers are big-endian only, while shortToBytes, intToBytes and longToBytes let the
 * caller pick width and order.
 */
package app.net;

import android.util.Base64;
import app.device.AppContext;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ByteUtils {
    /**
     * Created lazily by formatTime and reused; SimpleDateFormat is not thread-safe, so only
     * formatTime's class lock should guard access.
     */
    public static SimpleDateFormat sdf;
    /**
     * Pattern currently applied to sdf, so applyPattern runs only when a caller asks for a
     * different one.
     */
    public static String sPattern;

    // 字节数组转十六进制字符串，prefix 为每个字节的前缀，delim 为字节之间的分隔符
    public static String bytesToHex(byte[] data, String prefix, String delim) {
        StringBuilder hexStr = new StringBuilder();
        // Null or empty input yields null, not an empty string; e.g. {0x0A, (byte)0xFF} with
        // prefix "0x" and delim " " gives "0x0a 0xff".
        if( data!=null && data.length>0 ) {
            for (int i = 0; i < data.length; i++) {
                // The 0xFF mask stops sign extension, so byte -1 prints as ff rather than
                // ffffffff.
                String s = Integer.toHexString(data[i] & 0xFF);
                if( prefix!=null && prefix.length()>0 ) {
                    hexStr.append(prefix);
                }
                // toHexString drops leading zeros, so one-digit values are padded to keep each
                // byte two characters wide.
                if (s.length() < 2) {
                    hexStr.append("0");
                }
                hexStr.append(s);
                if( delim!=null && delim.length()>0 ) {
                    // The delimiter goes only between bytes, the layout whose length hexToBytes
                    // checks.
                    if( i < data.length-1 ) {
                        hexStr.append(delim);
                    }
                }
            }
            return hexStr.toString();
        }
        return null;
    }

    /**
     * short转byte[]
     * @param sNum 数字
     * @param bytesCnt 生成的字节长度
     * @param bBigEndian true 大端存储  false 小端存储
     * @return byte[]
     */
    public static byte[] shortToBytes(short sNum , int bytesCnt, boolean bBigEndian) {
        // Widths 0 to 2 are accepted; 0 yields an empty array and width 1 keeps only the low byte.
        if( bytesCnt<0 || bytesCnt>2 ) throw new IllegalArgumentException("");
        byte[] ret = new byte[bytesCnt];
        int nOffset = bytesCnt - 1;
        // Big-endian puts the most significant kept byte first: 0x1234 at width 2 gives {0x12,
        // 0x34}, little-endian {0x34, 0x12}.
        if( bBigEndian ) {
            for (int i = 0; i < bytesCnt; i++) {
                ret[i] = (byte)((sNum>>((nOffset-i)*8)) & 0xff );
            }
        } else {
            for (int i = 0; i < bytesCnt; i++) {
                ret[i] = (byte)((sNum>>(i*8)) & 0xff );
            }
        }
        return ret;
    }

    /**
     * longToBytes
     * @param lNum 数字
     * @param bytesCnt 生成的字节长度
     * @param bBigEndian true 大端存储  false 小端存储
     * @return byte[]
     */
    public static byte[] longToBytes(long lNum , int bytesCnt, boolean bBigEndian) {
        // Same scheme with widths up to 8; bytes above the width are dropped, so 0x0102030405 at
        // width 3 big-endian gives {0x03, 0x04, 0x05}.
        if( bytesCnt<0 || bytesCnt>8 ) throw new IllegalArgumentException("");
        byte[] ret = new byte[bytesCnt];
        int nOffset = bytesCnt - 1;
        if( bBigEndian ) {
            for (int i = 0; i < bytesCnt; i++) {
                ret[i] = (byte)((lNum>>((nOffset-i)*8)) & 0xff );
            }
        } else {
            for (int i = 0; i < bytesCnt; i++) {
                ret[i] = (byte)((lNum>>(i*8)) & 0xff );
            }
        }
        return ret;
    }

    /**
     * intToBytes
     * @param iNum 数字
     * @param bytesCnt 生成的字节长度
     * @param bBigEndian true 大端存储  false 小端存储
     * @return byte[]
     */
    public static byte[] intToBytes(int iNum , int bytesCnt, boolean bBigEndian) {
        if( bytesCnt<0 || bytesCnt>4 ) throw new IllegalArgumentException("");
        byte[] ret = new byte[bytesCnt];
        int nOffset = bytesCnt - 1;
        if( bBigEndian ) {
            for (int i = 0; i < bytesCnt; i++) {
                ret[i] = (byte)((iNum>>((nOffset-i)*8)) & 0xff );
            }
        } else {
            for (int i = 0; i < bytesCnt; i++) {
                ret[i] = (byte)((iNum>>(i*8)) & 0xff );
            }
        }
        return ret;
    }

    /**
     * readInt
     * @param b byte buffer
     * @param offset 读取数字的偏移位置(4字节序列)，默认大端存储
     * @return int
     */
    public static int readInt(byte[] b, int offset) {
        int iRet = 0;
        // Shifts in four bytes, most significant first: {0, 0, 1, 2} gives 258; offset + 4 beyond
        // b.length throws ArrayIndexOutOfBoundsException.
        for(int i=0;i<4;i++){
            iRet = (iRet<<8)|(b[offset+i] & 0xff);
        }
        return iRet;
    }

    /**
     * readShort
     * @param b byte buffer
     * @param offset 读取数字的偏移位置(2字节序列)，默认大端存储
     * @return short
     */
    public static short readShort(byte[] b, int offset){
        short ret = 0;
        for(int i=0;i<2;i++){
            // The short cast lets the top bit become the sign, so {0xFF, 0xFE} reads as -2.
            ret = (short)((ret<<8) | (b[offset+i] & 0xff) );
        }
        return ret;
    }

    /**
     * buffer转长整型
     * @param buffer 字节缓冲
     * @param bigEndianOffset 读取数字的偏移位置(8字节序列)，大端存储
     * @return long
     */
    public static long readLong(byte[] buffer , int bigEndianOffset)
    {
        long val = 0;
        for( int i=0; i<8; i++ ) {
            val = (val<<8) | (buffer[bigEndianOffset+i] & 0xFF);
        }
        return val;
    }

    public static synchronized String formatTime(long ms, String pattern){
        // A null pattern becomes empty so the equals check below cannot meet null.
        if( pattern==null || pattern.length()==0 ) pattern = "";
        if( sdf==null ) {
            try {
                // If construction throws, sdf stays null, this call returns "NULL" and the next
                // call retries.
                sdf = new SimpleDateFormat(pattern, Locale.CHINA);
                sPattern = pattern;
            }catch (Exception e){
            }
        } else if( !pattern.equals(sPattern) ) {
            // applyPattern sits outside any try, so an invalid later pattern propagates
            // IllegalArgumentException.
            sdf.applyPattern(pattern);
            sPattern = pattern;
        }
        // Zero or negative times are replaced by AppContext.MonotonicClock.currentTimeMillis().
        if( ms<=0 ) ms = AppContext.MonotonicClock.currentTimeMillis();
        return sdf==null? "NULL" : sdf.format(Long.valueOf(ms));
    }

    //1表示true 0表示false
    public static int bool(boolean bool){
        if(bool){
            return 1;
        }else{
            return 0;
        }
    }

    public static boolean isPositive(int n) {
        return n>0;
    }

    /**
     * 两个int合成long的方法
     * @param highInt 前四个字节
     * @param lowInt 后四个字节
     * @return 返回一个long
     */
    public static long combineInts(int highInt, int lowInt) {
        // Masking the low int stops a negative value from sign-extending over the high half: high
        // 1, low -1 gives 0x1FFFFFFFF = 8589934591.
        return ((long)highInt << 32) | ((long)lowInt & 0xFFFFFFFFL);

    }

    /**
     * 将一个long拆分为两个int
     * @param connectedLong
     * @return 保存两个int的数组
     */
    public static int[] longToInts(long connectedLong) {
        // Inverse of combineInts: 8589934591 splits back into {1, -1}.
        return new int[] { (int)(connectedLong >> 32), (int)(connectedLong) };
    }

    public static double clampDouble(double var, double min, double max) {
        // min is tested first and not compared with max; a NaN var fails both tests and is
        // returned as is.
        if (var < min) {
            return min;
        }

        if (var > max) {
            return max;
        }

        return var;
    }

    /**
     * 将字节转为无符号int
     * @param b
     * @return 十进制的int整数
     */
    public static int byteToUnsigned(byte b) {

        // Widens without sign extension: (byte)0xF0 gives 240, not -16.
        return b & 0xFF;
    }

    public static float clampFloat(float var, float min, float max) {
        if (var < min) {
            return min;
        }

        if (var > max) {
            return max;
        }

        return var;
    }

    public static int clampInt(int var, int min, int max) {
        if (var < min) {
            return min;
        }

        if (var > max) {
            return max;
        }

        return var;
    }

    public static long clampLong(long var, long min, long max) {
        if (var < min) {
            return min;
        }

        if (var > max) {
            return max;
        }

        return var;
    }

    public static String encodeToString(String src) {
        if( src==null || src.length()==0 ) return src;
        // Uses the default charset; flag 0 is Base64.DEFAULT, whose output carries line
        // terminators.
        return Base64.encodeToString(src.getBytes(), 0);
    }

    public static String decodeToString(String dst) {
        if( dst==null || dst.length()==0 ) return dst;
        try {
            // Malformed input throws inside decode and is caught, so the method returns null.
            byte[] decodeByte = Base64.decode(dst, 0);
            dst = new String(decodeByte);
        }catch (Exception e){
            dst=null;
        }
        return dst;
    }

    // 取int的低8位
    public static byte intToByte(int a){
        // Keeps the low 8 bits: 300 becomes 44.
        return (byte) (a & 0xFF);
    }

    /**
     * Fixed big-endian forms equal to shortToBytes(a, 2, true) and the full-width int and long
     * variants.
     */
    public static byte[] shortToBytesBE(short a) {
        return new byte[] {
                (byte) ((a >> 8) & 0xff),
                (byte) (a & 0xff)};
    }

    public static byte[] intToBytesBE(int a) {
        return new byte[] {
                (byte) ((a >> 24) & 0xff),
                (byte) ((a >> 16) & 0xff),
                (byte) ((a >> 8) & 0xff),
                (byte) (a & 0xff)};
    }

    public static byte[] longToBytesBE(long a) {
        return new byte[] {
                (byte) ((a >> 56) & 0xff),
                (byte) ((a >> 48) & 0xff),
                (byte) ((a >> 40) & 0xff),
                (byte) ((a >> 32) & 0xff),
                (byte) ((a >> 24) & 0xff),
                (byte) ((a >> 16) & 0xff),
                (byte) ((a >> 8) & 0xff),
                (byte) (a & 0xff) };
    }

    /**
     * HexToBytes 十六进制字符串转字节数组
     * @param data String 字符串
     * @param prefix 是否有前缀 0x EF:FE eg:0xef 0xfe  ef:fe
     * @param delim 0xef 0xfe  0x03H:0x01H:0x0aH:0xfaH
     * @return byte[]
     */
    public static byte[] hexToBytes(String data, String prefix, String delim) {
        String hexAll = data;
        // lead is the characters per byte: two digits plus prefix and delimiter lengths.
        int lead = 2;
        int prefixLength = 0;
        if( prefix!=null && prefix.length()>0 ) {
            prefixLength = prefix.length();
            lead += prefixLength;
        }
        int cntSep = 0;
        if( delim!=null && delim.length()>0 ) {
            cntSep = delim.length();
            lead += cntSep;
        }
        // The last byte lacks a delimiter, so one delimiter length is added: "0x0a 0xff" with "0x"
        // and " " gives (9 + 1) / 5 = 2 bytes; null data throws NullPointerException here.
        if( (hexAll.length()+cntSep) % lead != 0 ) throw new IllegalArgumentException("");
        int valid = (hexAll.length()+cntSep) / lead;
        byte[] byteV = new byte[valid];
        int k =0;
        // Prefix and delimiter characters are skipped by position and never compared.
        for(int i=prefixLength;i<hexAll.length();i=i+2+prefixLength+cntSep){
            String p = hexAll.substring(i,i+2);
            // Radix 16 accepts either case; a non-hex pair throws NumberFormatException.
            byteV[k] = (byte) Integer.parseInt(p, 16);
            k++;
        }
        if( valid!=k ) throw new IllegalArgumentException("");
        return byteV;
    }
}
