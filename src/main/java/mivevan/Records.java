package mivevan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The saved records, kept as one record of the store "mivevan" and read back on start.
 */
public final class Records {

	private static final String STORE = "mivevan";

	int bestDistance, totalBonus;

	public Records() {
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, false);
			try {
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(rs.getRecord(1)));
				bestDistance = in.readInt();
				totalBonus = in.readInt();
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			// No store yet: both records stay 0.
		}
	}

	/**
	 * create: whether to create the store if it is missing.
	 */
	public void save(boolean create) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(bestDistance);
			out.writeInt(totalBonus);
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(STORE, create);
			try {
				if (rs.getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);
				}
				else {
					rs.setRecord(1, data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			System.out.println("save failed: " + e);
		}
	}
}
