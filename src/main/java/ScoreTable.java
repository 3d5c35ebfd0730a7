/*
 * Keeps a high-score table of rows by cols names and values in memory and mirrors it to record 1
 * of an RMS record store. The constructor loads that record when its stored shape and order match
 * the arguments. Otherwise, or on any open or read failure, it deletes the store and writes a
 * fresh table filled with the default name and value. insert places a score in sorted order and
 * drops the last entry; save writes the whole table back over record 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class ScoreTable {
    private int rows;
    private int cols;
    /**
     * True when larger values rank first.
     */
    private boolean descending;
    private int[][] values;
    private String[][] names;
    private String storeName;
    
    /** 建立一个记录表 
      * @param storeName 记录存储名称 
      * @param defaultName 默认姓名 
      * @param defaultValue 默认值 
      * @param rows 表的行数 
      * @param cols 表的列数 
      * @param descending 是否降序
      */
    public ScoreTable(String storeName, String defaultName, int defaultValue, int rows, int cols, boolean descending) throws Exception {
        this.storeName = storeName;
        this.rows = rows; // serialize 写入表的形状，先记下
        this.cols = cols;
        this.descending = descending;
        RecordStore record = null;
        boolean needsReset = false;
        byte[] buffer = null;
        
        try {
            record = RecordStore.openRecordStore(storeName, true);
        } catch(Exception e) {
            RecordStore.deleteRecordStore(storeName);
            record = RecordStore.openRecordStore(storeName, true);
            needsReset = true;
        }
        
        if(record.getNumRecords() != 0) {
            // Record 1 holds a rows byte, a cols byte and a descending boolean, then rows*cols
            // pairs of UTF name and int value in row order.
            buffer = record.getRecord(1);
            DataInputStream dis = null;
            try {
                dis= new DataInputStream(new ByteArrayInputStream(buffer));
                byte storedRows = dis.readByte();
                byte storedCols = dis.readByte();
                boolean storedDescending = dis.readBoolean();
                
                // A table saved with another shape or order is discarded rather than converted.
                if(storedRows != rows || storedCols != cols || descending != storedDescending) {
                    dis.close();
                    dis = null;
                    record.closeRecordStore();
                    RecordStore.deleteRecordStore(storeName);
                    record = RecordStore.openRecordStore(storeName, true);
                    needsReset = true;
                } else {
                    names = new String[rows][];
                    values = new int[rows][];
                    
                    for(int i = 0; i < rows; i++) {
                        names[i] = new String[cols];
                        values[i] = new int[cols];
                        
                        for(int j = 0; j < cols; j++) {
                            names[i][j] = dis.readUTF();
                            values[i][j] = dis.readInt();
                        }
                    }
                    dis.close();
                    dis = null;
                }
            } catch (Exception exc) {
                // Any read failure, including truncated data, resets the store.
                record.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                record = RecordStore.openRecordStore(storeName, true);
                needsReset = true;
            } finally {
                if(dis != null) { 
                    dis.close(); 
                }
                dis = null;
            }
        }
        
        // On the reset path the store has always just been recreated empty, so addRecord gives the
        // new record ID 1, which save writes to.
        if(record.getNumRecords() == 0 || needsReset) {
            names = new String[rows][];
            values = new int[rows][];
            
            for(int i = 0; i < rows; i++) {
                names[i] = new String[cols];
                values[i] = new int[cols];
                
                for(int j = 0; j < cols; j++) {
                    names[i][j] = defaultName;
                    values[i][j] = defaultValue;
                }
            }
            buffer = serialize();
            record.addRecord(buffer, 0, buffer.length);
        }
        
        record.closeRecordStore();
    }
    
    public void save() throws Exception {
        // Opens the store on every call and closes it in finally, even when serialize or setRecord
        // throws; the exception still reaches the caller.
        RecordStore record = RecordStore.openRecordStore(this.storeName, true);
        try {
            byte[] buffer = serialize();
        
            // 将记录写回ID为1的记录中
            record.setRecord(1, buffer, 0, buffer.length);
        } finally {
            record.closeRecordStore();
        }
    }

    // 将所有记录转为二进制流
    private byte[] serialize() throws Exception {
        DataOutputStream dos = null;
        ByteArrayOutputStream array = null;
        
        try {
            array = new ByteArrayOutputStream();
            dos = new DataOutputStream(array);
            
            dos.writeByte(rows);// 记录行数
            dos.writeByte(cols);// 记录列数
            dos.writeBoolean(descending);
            
            for(int i = 0; i < rows; i++) {
               for(int j = 0; j < cols; j++) {
                   dos.writeUTF(names[i][j]);
                   dos.writeInt(values[i][j]);
               }
            }
            // 将所有项目序列化并返回
            return array.toByteArray();
        } finally {
            if(array != null) {
                array.close();
            }
            array = null;
        }
    }
    
    public int getColumns() {
        return cols;
    }
    
    /**
     * Compares with the last column of row type, and a tie does not qualify. Example, descending
     * [900, 500, 100]: 100 fails and 101 qualifies.
     */
    public boolean isQualified(int type, int value) {
        int compare = values[type][cols - 1];
        
        if(this.descending) {
            return value > compare;
        } else {
            return value < compare;
        }
    }

    public String getName(int row, int col) {
        return names[row][col];
    }

    public int getValue(int row, int col) {
        return values[row][col];
    }

    public void insert(int row, String name, int value) {
        // A null or empty name is stored as a single space.
        if(name == null || name.equals("")) {
            name = " ";
        }
        // Scans upward from the last column while value beats the entry, then i++ gives the slot.
        // Example, descending [900, 500, 100] with value 600: the scan stops at i = 0, giving slot
        // 1; shifting gives [900, 500, 500], then [900, 600, 500]. A tie lands after the equal
        // entry.
        int i = cols - 1;
        if(descending) {
            for(;i >= 0 && value > values[row][i]; i--) {
            }
        } else {
            for(;i >= 0 && value < values[row][i]; i--) {
            }
        }
        i++;
        
        // Shifts entries down from the slot, dropping the last one.
        for(int j = cols - 2; j >= i; j--) {
            names[row][j + 1] = names[row][j];
            values[row][j + 1] = values[row][j];
        }
        
        // i equals cols when value beats no entry, and then the table is left unchanged.
        if(i < cols) {
            names[row][i] = name;
            values[row][i] = value;
        }
    }
}
