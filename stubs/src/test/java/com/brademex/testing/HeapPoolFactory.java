// Host stand-in: Fresco's native memory library can't load on the JVM, so the pooled byte buffers
// that the image pipeline fetches into are kept on the Java heap; initializeFresco sets Fresco up
// with it, as an app's Fresco.initialize would.
package com.brademex.testing;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.imagepipeline.memory.PooledByteBuffer;
import com.facebook.imagepipeline.memory.PooledByteBufferFactory;
import com.facebook.imagepipeline.memory.PooledByteBufferOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HeapPoolFactory extends PoolFactory {
    public HeapPoolFactory() {
        super(PoolConfig.newBuilder().build());
    }

    public static void initializeFresco(Context context) {
        Fresco.initialize(context, ImagePipelineConfig.newBuilder(context).setPoolFactory(new HeapPoolFactory()).build());
    }

    @Override
    public PooledByteBufferFactory getPooledByteBufferFactory() {
        return new PooledByteBufferFactory() {
            @Override
            public PooledByteBuffer newByteBuffer(int size) {
                // Each buffer is a fresh heap array that close merely drops, whereas Fresco's own
                // factory takes native memory from a reusable pool.
                return new HeapByteBuffer(new byte[size], size);
            }

            @Override
            public PooledByteBuffer newByteBuffer(InputStream in) throws IOException {
                return newByteBuffer(in, 0);
            }

            @Override
            public PooledByteBuffer newByteBuffer(byte[] bytes) {
                return new HeapByteBuffer(bytes.clone(), bytes.length);
            }

            @Override
            public PooledByteBuffer newByteBuffer(InputStream in, int initialCapacity) throws IOException {
                HeapOutputStream out = new HeapOutputStream();
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteBuffer();
            }

            @Override
            public PooledByteBufferOutputStream newOutputStream() {
                return new HeapOutputStream();
            }

            // Both initialCapacity arguments are ignored here; Fresco's own factory uses them to
            // size the first pooled buffer.
            @Override
            public PooledByteBufferOutputStream newOutputStream(int initialCapacity) {
                return new HeapOutputStream();
            }
        };
    }

    private static class HeapOutputStream extends PooledByteBufferOutputStream {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        @Override
        public void write(int b) {
            bytes.write(b);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) {
            bytes.write(buffer, offset, count);
        }

        @Override
        public PooledByteBuffer toByteBuffer() {
            return new HeapByteBuffer(bytes.toByteArray(), bytes.size());
        }

        @Override
        public int size() {
            return bytes.size();
        }
    }

    private static class HeapByteBuffer implements PooledByteBuffer {
        private byte[] bytes;
        private final int size;

        HeapByteBuffer(byte[] bytes, int size) {
            this.bytes = bytes;
            this.size = size;
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public byte read(int offset) {
            // No closed or range check: after close this throws NullPointerException, where
            // Fresco's native buffer throws its own closed exception.
            return bytes[offset];
        }

        @Override
        public void read(int offset, byte[] buffer, int bufferOffset, int length) {
            System.arraycopy(bytes, offset, buffer, bufferOffset, length);
        }

        @Override
        public long getNativePtr() {
            throw new UnsupportedOperationException("heap buffer");
        }

        @Override
        public void close() {
            bytes = null;
        }

        @Override
        public boolean isClosed() {
            return bytes == null;
        }
    }
}
