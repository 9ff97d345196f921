/*
 * Wraps a byte array so it can cross process boundaries in a Parcel. The array is sent inline or,
 * when it is longer than a threshold, through an anonymous shared-memory region whose duplicated
 * descriptor is written instead. writeToParcel makes this choice on each write and records it in a
 * flag byte. The Parcel constructor reads the fields back in the same order, then either copies
 * the inline array or reads length bytes from the descriptor. Every shared-memory write or read
 * failure increments a process-wide counter, and each attempt is reported as a custom event.
 */
package com.valdanor.pinduoduo.net_base.hera;

import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.valdanor.core.track.EventTracker;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * parcel 序列化byte[] 的封装，如果byte[] 长度 > threshold 阈值则使用共享内存实现
 */
public class IPCBuffer implements Parcelable {
    /**
     * Shared by all instances and threads and never reset in this code, so the count only grows
     * over the process lifetime.
     */
    private static final AtomicInteger failureCount = new AtomicInteger(0);

    /**
     * 共享内存读写失败少于 2 次时可用
     */
    public static boolean isSharedMemoryAvailable() {
        // Still true after one failure, false from the second failure on, whether writes or reads
        // failed.
        return failureCount.get() < 2;
    }

    /**
     * bytes or MemoryFile
     * 是否使用共享内存，传输bytes 的长度大于threshold，则采用
     */
    private final byte[] bytes;
    /**
     * Carried in the Parcel separately from the array so the receiver knows how many bytes to read
     * from shared memory. It is 0 when the array is null.
     */
    private final int length;
    /**
     * Not final because writeToParcel sets it on each write and the Parcel constructor sets it
     * from the flag byte.
     */
    private boolean useSharedMemory;
    private final String name;
    /**
     * A negative threshold turns shared memory off, because writeToParcel requires threshold >= 0.
     */
    private final long threshold;

    /**
     * @param name      名称前缀，后接本对象的hashcode
     * @param bytes     数据内容
     * @param threshold 使用共享内存的长度阈值
     */
    public IPCBuffer(String name, byte[] bytes, long threshold) {
        this.length = bytes == null ? 0 : bytes.length;
        this.threshold = threshold;
        this.bytes = bytes;
        if (name == null || name.isEmpty()) {
            // The hash-code suffix gives each instance a distinct name. The name labels the memory
            // region and is reported with every event.
            this.name = "" + SafeCollections.hashCodeOf(this);
        } else {
            this.name = name + "_" + SafeCollections.hashCodeOf(this);
        }
        Logger2.info("IPCBuffer",
                "create:name:" + this.name + " length:" + this.length);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them: long threshold, int
     * length, string name, flag byte, then descriptor or array.
     */
    protected IPCBuffer(Parcel in) {
        threshold = in.readLong();
        length = in.readInt();
        name = in.readString();
        useSharedMemory = in.readByte() != 0;
        if (useSharedMemory) {
            ParcelFileDescriptor parcelFileDescriptor = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
            // readFromSharedMemory returns null on a missing descriptor, a short read or an error,
            // so bytes may be null even though length is positive.
            this.bytes = readFromSharedMemory(parcelFileDescriptor);
        } else {
            this.bytes = in.createByteArray();
        }
        Logger2.info("IPCBuffer",
                "Parcel read name:%s, length:%d, isUseSharedMemory:%s",
                name, length, useSharedMemory);
    }


    /**
     * Required by Parcelable so a receiving Parcel can rebuild instances through the Parcel
     * constructor.
     */
    public static final Creator<IPCBuffer> CREATOR = new Creator<IPCBuffer>() {
        @Override
        public IPCBuffer createFromParcel(Parcel in) {
            return new IPCBuffer(in);
        }

        @Override
        public IPCBuffer[] newArray(int size) {
            return new IPCBuffer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(threshold);
        dest.writeInt(length);
        dest.writeString(name);

        ParcelFileDescriptor parcelFileDescriptor = null;
        // The length must be strictly greater than the threshold. With threshold 1024, a 4000-byte
        // array goes to shared memory, while a 1024-byte array stays inline. With threshold 0, any
        // non-empty array uses shared memory.
        if (threshold >= 0 && length > threshold && bytes != null) {
            parcelFileDescriptor = writeToSharedMemory(bytes, name, bytes.length);
            // A failed shared-memory write returns null, so this same Parcel falls back to inline
            // bytes and the receiver still gets the data.
            useSharedMemory = parcelFileDescriptor != null;
        } else {
            useSharedMemory = false;
        }
        dest.writeByte((byte) (useSharedMemory ? 1 : 0));

        if (useSharedMemory) {
            dest.writeParcelable(parcelFileDescriptor, flags);
            // The local descriptor is closed straight after being written, which relies on the
            // Parcel holding its own reference to the file.
            closeDescriptor(parcelFileDescriptor);

        } else {
            // A null array is written as a null marker and comes back from createByteArray as
            // null.
            dest.writeByteArray(bytes);
        }
        Logger2.info("IPCBuffer",
                "Parcel write name:%s, length:%d, isUseSharedMemory:%s",
                name, length, useSharedMemory);
    }


    /**
     * 写入 Parcel 后关闭本进程持有的描述符
     */
    private void closeDescriptor(ParcelFileDescriptor parcelFileDescriptor) {
        // Close failures are reported instead of thrown, so writeToParcel still completes.
        if (parcelFileDescriptor != null) {
            try {
                parcelFileDescriptor.close();
            } catch (Throwable e) {
                EventTracker.get().reportError(new ErrorReportParams.Builder()
                        .setModule(30097)
                        .setErrorCode(101)
                        .setErrorMsg("parcelFileDescriptor finalize close error:" + SafeCollections.getMessage(e)).build());
            }
        }
    }


    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Creates a MemoryFile of the exact length and gets its descriptor through the non-public
     * getFileDescriptor method by reflection. It then writes the bytes and duplicates the
     * descriptor. Any failure counts toward failureCount and returns null.
     */
    private ParcelFileDescriptor writeToSharedMemory(byte[] bytes, String name, int length) {
        ParcelFileDescriptor parcelFileDescriptor;
        MemoryFile memoryFile = null;
        try {
            // length is at least 1 here, because the caller only reaches this path when length
            // exceeds a non-negative threshold.
            memoryFile = new MemoryFile(name, length);
            // 反射获FileDescriptor，返回新副本的 ParcelFileDescriptor
            Method readMethod = MemoryFile.class
                    .getDeclaredMethod("getFileDescriptor");
            FileDescriptor fileDescriptor = (FileDescriptor) readMethod.invoke(memoryFile);
            if (fileDescriptor == null) {
                Logger2.error("IPCBuffer", "reflect method 'getFileDescriptor' error, fileDescriptor is null.");
                failureCount.incrementAndGet();
                reportEvent("write_fail", threshold, name, "reflect method 'getFileDescriptor' error, fileDescriptor is null.");
                return null;
            }
            memoryFile.writeBytes(bytes, 0, 0, bytes.length);
            //Constructs a new, independent instance of the FileDescriptor for the node that the original originally connected to.
            parcelFileDescriptor = ParcelFileDescriptor.dup(fileDescriptor);
            // The success event is sent only after the duplicate exists, so a failed dup lands in
            // the catch and is reported as write_fail.
            reportEvent("write_succ", threshold, name, "write success");
        } catch (Exception e) {
            String msg = "createParcelFileDescriptor e:" + e;
            Logger2.error("IPCBuffer", msg);
            failureCount.incrementAndGet();
            parcelFileDescriptor = null;
            reportEvent("write_fail", threshold, name, msg);
        } finally {
            if (memoryFile != null) {
                // The finally block always closes the MemoryFile's own descriptor. The duplicate
                // returned above is independent of it, so the region stays reachable for the
                // Parcel.
                memoryFile.close();
            }
        }
        return parcelFileDescriptor;
    }

    /**
     * Returns the bytes only when exactly length bytes arrive. A null descriptor, a short read or
     * an exception each count a failure, send read_fail and an error report, and return null.
     */
    private byte[] readFromSharedMemory(ParcelFileDescriptor parcelFileDescriptor) {
        if (parcelFileDescriptor == null) {
            String msg = "read name:" + name + " parcelFileDescriptor is null, return null.";
            Logger2.info("IPCBuffer", msg);
            reportEvent("read_fail", threshold, name, msg);
            failureCount.incrementAndGet();
            EventTracker.get().reportError(new ErrorReportParams.Builder()
                    .setModule(30097)
                    .setErrorCode(101)
                    .setErrorMsg(msg).build());
            return null;
        }

        //AutoCloseInputStream ownership this ParcelFileDescriptor
        ParcelFileDescriptor.AutoCloseInputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
        // length comes from the Parcel, so the buffer is sized to the writer's byte count.
        byte[] bytes = new byte[length];
        try {
            // Only a single read call is made. With length 4000, a return of 4000 succeeds, while
            // a return of 3000 is treated as a failure and yields null.
            int read = inputStream.read(bytes);
            if (read == length) {
                reportEvent("read_succ", threshold, name, "read success");
                return bytes;
            } else {
                String msg = "read failed: length(" + read + ") not equals bytes length(" + length + ")";
                Logger2.error("IPCBuffer", msg);
                reportEvent("read_fail", threshold, name, msg);
                failureCount.incrementAndGet();
                EventTracker.get().reportError(new ErrorReportParams.Builder()
                        .setModule(30097)
                        .setErrorCode(101)
                        .setErrorMsg(msg).build());
            }
        } catch (Exception e) {
            String msg = "read failed: error:" + e;
            Logger2.error("IPCBuffer", msg);
            reportEvent("read_fail", threshold, name, msg);
            failureCount.incrementAndGet();
            EventTracker.get().reportError(new ErrorReportParams.Builder()
                    .setModule(30097)
                    .setErrorCode(101)
                    .setErrorMsg(msg).build());
            return null;
        } finally {
            // 关闭流的同时关闭 parcelFileDescriptor
            try {
                inputStream.close();
            } catch (Exception e) {
                Logger2.error("IPCBuffer", "parcelFileDescriptor close error:%s", e);
            }
        }
        // Reached only after the length-mismatch branch, which has already counted and reported
        // the failure.
        return null;

    }

    /**
     * Sends one custom event: the event name goes into tags, while threshold, message and buffer
     * name go into extras.
     */
    public static void reportEvent(String event, long threshold, String channelKey, String msg) {
        Map<String, String> tags = new HashMap<>();
        SafeCollections.put(tags, "event", event);
        Map<String, String> extras = new HashMap<>();
        SafeCollections.put(extras, "threshold", "" + threshold);
        SafeCollections.put(extras, "msg", msg);
        SafeCollections.put(extras, "name", channelKey);
        CustomReportParams params = new CustomReportParams.Builder()
                .setId(90354L)
                .setTags(tags)
                .setExtras(extras)
                .build();
        EventTracker.get().reportCustom(params);
    }

    @Override
    public String toString() {
        // Includes every byte of the array, so the string grows with the data size.
        return "IPCBuffer{" +
                "bytes=" + Arrays.toString(bytes) +
                ", bytesLength=" + length +
                ", isUseSharedMemory=" + useSharedMemory +
                ", name=\'" + name + '\'' +
                ", threshold=" + threshold +
                '}';
    }
}
