/*
 * Grows a byte sequence in fixed-size chunks kept in a linked list, so appending never copies
 * earlier data, and getBytes flattens the chunks in list order. add fills the last chunk and
 * allocates a new one of limit bytes when it is full. insertBytes puts a whole, already full array
 * at the front, as decodeBitmap does for its header.
 */
package com.telnevex.printer.buidler;

import java.util.LinkedList;

public class ByteBuffer {
    private LinkedList<Item> items;
    private Item current;
    private int limit;

    public ByteBuffer(int limit){
        // Limits under 256 are raised to 256, so ByteBuffer(32) and ByteBuffer(64) both use
        // 256-byte chunks.
        this.limit = limit < 256 ? 256 : limit;
    }

    public void addBytes(byte[] bytes){
        for(byte aByte:bytes){
            add(aByte);
        }
    }

    public void insertBytes(byte[] bytes){
        Item item = new Item();
        item.bytes = bytes;
        // Marking the inserted array as full makes getLength count all of its bytes.
        item.position = bytes.length;
        items.addFirst(item);
    }

    public void add(byte aByte){
        // The list is created on the first add, so items stays null until then.
        if(items == null){
            items = new LinkedList<>();
        }
        if(current == null || current.isFull()){
            allocNewItem();
        }
        current.add(aByte);
    }

    public byte[] getBytes(){
        int len = getLength();
        byte[] bytes = new byte[len];
        int position = 0;
        if(items != null){
            for(Item item:items){
                for(byte aByte:item.bytes){
                    bytes[position++] = aByte;
                    // Only the last chunk can be partly filled, so stopping after len bytes keeps
                    // its unused tail out of the result.
                    if(position == len){
                        break;
                    }
                }
            }
        }
        return bytes;
    }

    public int getLength(){
        if(items == null){
            return 0;
        }
        int count = 0;
        for(Item item:items){
            count += item.position;
        }
        return count;
    }

    private void allocNewItem() {
        current = new Item(limit);
        items.add(current);
    }

    private static class Item{
        public Item(int length){
            bytes = new byte[length];
            position = 0;
        }

        private Item(){}

        byte[] bytes;
        int position;

        public boolean isFull(){
            return position + 1 > bytes.length;
        }

        public void add(byte aByte){
            bytes[position++] = aByte;
        }
    }

    /**
     * The copy holds the same bytes but is re-chunked from scratch with the same limit.
     */
    public ByteBuffer copy() {
        ByteBuffer buffer = new ByteBuffer(limit);
        buffer.addBytes(getBytes());
        return buffer;
    }

    public boolean hasBytes() {
        // Stays true once any byte has been added, even after clear, because clear empties the
        // list but keeps it.
        return items != null;
    }

    public void clear() {
        if(items != null){
            items.clear();
        }
        current = null;
    }
}
