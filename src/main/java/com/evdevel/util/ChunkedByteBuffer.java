/*
 * Accumulates bytes in fixed-size chunks instead of regrowing one array. write fills the current
 * chunk and moves each full chunk into a list. toByteArray joins the full chunks and the partly
 * filled one into a single array.
 */
package com.evdevel.util;

import java.util.Vector;

public class ChunkedByteBuffer
{
  private byte[] buffer;
  private int count = 0;
  private Vector chunks;
  private final int chunkSize;

  public ChunkedByteBuffer()
  {
    this(4096);
  }

  public ChunkedByteBuffer(int bufferCapacity)
  {
    this.chunkSize = bufferCapacity;
    this.chunks = new Vector();
  }

  public void write(byte[] array, int offset, int length)
  {
    if (this.buffer == null)
      this.buffer = new byte[this.chunkSize];
    // length now holds the end index, clamped to the array. Example: offset 2 and length 10 on a
    // 5-byte array copies indexes 2 to 4.
    length = Math.min(array.length, offset + length);
    for (int i = offset; i < length; i++)
    {
      this.buffer[(this.count++)] = array[i];
      if (this.count == this.chunkSize)
        flushChunk();
    }
  }

  private void flushChunk()
  {
    this.chunks.add(this.buffer);
    this.buffer = new byte[this.chunkSize];
    this.count = 0;
  }

  public byte[] toByteArray()
  {
    byte[] arrayOfByte = new byte[this.chunks.size() * this.chunkSize + this.count];
    int j = 0;
    for (int i = 0; i < this.chunks.size(); i++)
    {
      byte[] array1 = (byte[])this.chunks.get(i);
      for (int k = 0; k < array1.length; k++)
        arrayOfByte[(j++)] = array1[k];
    }
    for (int i = 0; i < this.count; i++)
      arrayOfByte[(j++)] = this.buffer[i];
    return arrayOfByte;
  }
}
