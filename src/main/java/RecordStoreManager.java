/*
 * Keeps at most one MIDP record store open and reads or writes its records by numeric id, with
 * strings using the platform default encoding both ways. Record calls on a manager with no open
 * store return false, -1, null or an empty string instead of throwing.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStoreManager {
private RecordStore store;

// 打开或创建
public final void open(String recordStoreName) throws Exception {

	// 存在关闭
	if (this.store != null) {
		// Closing first means a second open call switches stores instead of leaving the first one
		// open.
		this.store.closeRecordStore();
	}

	// 创建
	this.store = RecordStore.openRecordStore(recordStoreName, true);
}

// 关闭
public final void close() {
	try {
		if (this.store != null) {
			this.store.closeRecordStore();
		}
		this.store = null;
	} catch (Exception err) {
		this.store = null;
	}
}

public final boolean hasRecord(int recordId) throws Exception {
	if (this.store == null) {
		return false;
	} else if (recordId > 0 && recordId <= this.store.getNumRecords()) {
		return true;
	} else {
		return false;
	}
}

public final void saveRecordString(int recordId, String data) throws Exception {
	saveRecordBytes(recordId, data.getBytes());
}

public final void saveRecordBytes(int recordId, byte[] data) throws Exception {
	this.saveRecord(recordId, data, 0, data.length);
}

public final void saveRecord(int recordId, byte[] data, int offset, int length)
		throws Exception {
	if (this.hasRecord(recordId)) {
		this.setRecord(recordId, data, offset, length);
	} else {
		this.addRecord(data, offset, length);
	}
}

// 添加记录(增)
public final int addRecord(byte[] record, int offset, int length)
		throws Exception {
	int i = -1;
	if (this.store == null)

		return i;

	i = this.store.getNumRecords();
	if (i < 0) {

		i = 0;
	}
	this.store.addRecord(record, offset, length);

	// Derived from the record count before the append: with 2 records this returns 3.
	return i + 1;
}

// 改(重写)
public final boolean setRecord(int recordId, byte[] bytes, int offset,
		int length) throws Exception {
	if (this.store == null || recordId <= 0 || bytes == null)

		return false;

	this.store.setRecord(recordId, bytes, offset, length);

	return true;
}

// 查
public final byte[] getRecord(int recordId) throws Exception {
	if (this.hasRecord(recordId)) {
		return this.store.getRecord(recordId);
	}
	return null;
}

public final String getRecordString(int recordId) throws Exception {
	if (this.getRecord(recordId) == null) {

		return "";
	}
	return new String(this.getRecord(recordId));
}

// 删除(删)
public final boolean deleteStore(String recordStoreName) throws Exception {
	if (this.store != null) {
		// Closed first because the platform refuses to delete a record store that is still open.
		this.store.closeRecordStore();
		this.store = null;
	}
	RecordStore.deleteRecordStore(recordStoreName);
	return true;
}

}
