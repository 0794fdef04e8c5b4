/*
 * Sends one file to the upload server over a blocking TCP connection that supports resuming.
 * upload writes a header, waits for the server's 8-byte offset, and streams the file from that
 * offset until the server reports an offset equal to the file length. It returns true only on that
 * match; end of stream or any IOException closes the channel and returns false.
 */
package com.selbenia.bb.service;

import com.selbenia.bb.utils.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

/**
 * 文件上传帮助类
 */
public class UploadHandler {

    /**
     * Replaced on every call and used by close, so one handler must not run two uploads at the
     * same time.
     */
    private SocketChannel socketChannel;
    private String host;
    private int port;


    public UploadHandler(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public boolean upload(String xid, String pid, int type, File file) {
        InetSocketAddress remote = new InetSocketAddress(host, port);
        try {
            socketChannel = SocketChannel.open();
            socketChannel.socket().setKeepAlive(true); // 空闲时定期探测连接是否仍然有效
            socketChannel.socket().setTcpNoDelay(true); // 关闭Nagle算法，数据立即发送
            socketChannel.connect(remote);
            if (socketChannel.socket().isConnected()) {
                // The header holds one type byte, the xid and id bytes and 8 length bytes, which
                // leaves 31 bytes for xid and id together; anything longer raises
                // BufferOverflowException, which the IOException catch does not handle.
                ByteBuffer buffer = ByteBuffer.allocateDirect(40); // 申请直接缓冲区内存空间
                buffer.put((byte) type);
                buffer.put(ArrayUtils.hexToByte(xid));
                if (type == 3) {
                    buffer.put(pid.getBytes());
                } else {
                    buffer.put(ArrayUtils.hexToByte(pid));
                }
                buffer.putLong(file.length());
                ((Buffer) buffer).rewind();
                socketChannel.write(buffer);
                ((Buffer) buffer).clear();
                ByteBuffer index = ByteBuffer.allocateDirect(8);
                while (true) {
                    int i = socketChannel.read(index);
                    // -1 means the server closed the connection, which ends the attempt with
                    // false.
                    if (i == -1) {
                        close();
                        break;
                    } else if (i == 0) {
                        continue;
                    }
                    // 服务端返回的8字节续传位置尚未读满
                    if (index.position() < 8) {
                        continue;
                    }
                    ((Buffer) index).rewind(); // this.position = 0;
                    long postIndex = index.getLong();
                    System.out.println("index = " + postIndex);
                    ((Buffer) index).clear(); // this.position = 0; this.limit = this.capacity;
                    // For example, a 5000-byte file with offset 5000 returns true, while offset
                    // 2048 sends bytes 2048 to 4999 and then waits for the next offset.
                    if (postIndex == file.length()) {
                        System.out.println("文件已经传完了");
                        close();
                        return true;
                    }
                    RandomAccessFile randomAccessFile = new RandomAccessFile(file,"r");
                    try {
                        randomAccessFile.seek(postIndex);
                        FileChannel fileChannel = randomAccessFile.getChannel();
                        // Sends the file in chunks of at most 1024 bytes, and after end of file
                        // the outer loop reads the server's next offset.
                        ByteBuffer raw = ByteBuffer.allocateDirect(1024);
                        while (true) {
                            int n = fileChannel.read(raw);
                            if (n == -1) {
                                break;
                            }
                            ((Buffer) raw).rewind(); // 将buffer方位重置
                            ((Buffer) raw).limit(n); // 将buffer的数据上限调整至实际读取的实际数据
                            socketChannel.write(raw);
                            ((Buffer) raw).clear();
                        }
                    } finally {
                        // Closing the RandomAccessFile also closes the FileChannel taken from it.
                        randomAccessFile.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed connect, read or write leaves the channel open; it is closed here.
            if (socketChannel != null) {
                close();
            }
        }
        return false;
    }

    /**
     * Shared by every exit path; an error while closing is only printed.
     */
    private void close() {
        try {
            socketChannel.close();
            System.out.println("关闭连接");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
