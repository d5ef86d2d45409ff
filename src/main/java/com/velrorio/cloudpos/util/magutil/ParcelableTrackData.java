/*
 * Holds three raw magnetic-track byte arrays plus a packed form, and moves them between processes
 * as a Parcelable. The plain getters strip sentinel characters through formatTrackData, while the
 * Whole getters return the bytes as stored. Card number, service code and expiry all come from the
 * stripped second track, and the third track serves as a fallback for the card number.
 * encrypTrackData builds the packed form from the stripped second and third tracks, and
 * getTrackDataEncrypeData caches it.
 */
package com.velrorio.cloudpos.util.magutil;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrorio.cloudpos.util.HexUtil;
import com.velrorio.cloudpos.util.M3HexUtil;
import com.velrorio.cloudpos.util.M3Utility;

public class ParcelableTrackData implements Parcelable{
	private byte[] firstTrackData;
	private byte[] secondTrackData;
	private byte[] thirdTrackData;
	private byte[] trackDataEncrypeData;

	public ParcelableTrackData(byte[] firstTrackData, byte[] secondTrackData,
			byte[] thirdTrackData, byte[] trackDataEncrypeData) {
		super();
		this.firstTrackData = firstTrackData;
		this.secondTrackData = secondTrackData;
		this.thirdTrackData = thirdTrackData;
		this.trackDataEncrypeData = trackDataEncrypeData;
	}
	
	public ParcelableTrackData() {
		super();
	}

	/**
	 * Reads one array written by writeByteArray, where a length of -1 restores null.
	 */
	private byte[] readByteArray(Parcel source) {
		int len = source.readInt();
		if (len >= 0) {
			byte[] bytes = new byte[len];
			source.readByteArray(bytes);
			return bytes;
		}

		return null;
	}

	/**
	 * Must read in the same order that writeToParcel writes: first, second and third track, then
	 * the packed data.
	 */
	public ParcelableTrackData(Parcel source) {
		super();
		firstTrackData = readByteArray(source);
		secondTrackData = readByteArray(source);
		thirdTrackData = readByteArray(source);
		trackDataEncrypeData = readByteArray(source);
	}

	public byte[] getSecondTrackData() {
		return formatTrackData(secondTrackData);
	}
	public byte[] getWholeSecondTrackData() {
		return secondTrackData;
	}

	public void setSecondTrackData(byte[] secondTrackData) {
		this.secondTrackData = secondTrackData;
	}

	public void setFirstTrackData(byte[] firstTrackData) {
		this.firstTrackData = firstTrackData;
	}

	public byte[] getFirstTrackData() {
		return formatTrackData(firstTrackData);
	}
	public byte[] getWholeFirstTrackData() {
		return firstTrackData;
	}
	
	public byte[] getThirdTrackData() {
		return formatTrackData(thirdTrackData);
	}
	public byte[] getWholeThirdTrackData() {
		return thirdTrackData;
	}

	public void setThirdTrackData(byte[] thirdTrackData) {
		this.thirdTrackData = thirdTrackData;
	}

	public byte[] getTrackDataEncrypeData() {
		// Computed once and cached, so later track changes do not refresh it unless it is reset to
		// null.
		if (trackDataEncrypeData == null)
			trackDataEncrypeData = encrypTrackData();
		return trackDataEncrypeData;
	}
	/**
	 * Get packed data of card tracks
	 * 
	 * @return byte data
	 */
	public byte[] getPacket() {
		// Recomputes the packed data on every call instead of using the cached value.
		return encrypTrackData();
	}

	public void setTrackDataEncrypeData(byte[] trackDataEncrypeData) {
		this.trackDataEncrypeData = trackDataEncrypeData;
	}

	/**
	 * Get card number
	 * 
	 * @return String data
	 */
	public String getCardNo() {
		// Track 3 is used when the raw second track is under 10 bytes.
		if (secondTrackData.length < 10)
			return M3Utility.getCardNo(getThirdTrackData());
		else
			return M3Utility.getCardNo(getSecondTrackData());
	}

	/**
	 * Get card number after * processing
	 * 
	 * @return String data
	 */
	public String getMaskedCardNo() {
		String cardNo = null;
		try {
			// Any exception ends in null here, whereas getPartEncrypedCardNo lets it propagate.
			cardNo = M3Utility.enctryCardNo(getCardNo());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cardNo;
	}

	/**
	 * Get the part in which the card number is encrypted
	 * 
	 * @return String data
	 */
	public String getPartEncrypedCardNo() throws Exception {
		return M3Utility.enctryCardNo(getCardNo());
	}

	/**
	 * Pack track 2 and track 3 data, each prefixed with its length,
	 * padded with 90 00.. to a multiple of 8 bytes
	 * 
	 * @return byte data
	 */
	private byte[] encrypTrackData() {
		byte[] alldata = null;
		int buwei, i;
		String alltrackdata, dua1, dua2;
		String temp1, temp2;
		// Works on the stripped tracks. Each '=' becomes 'D', and each track gets a one-byte hex
		// length prefix counting its characters before any F padding.
		temp1 = new String(getSecondTrackData());
		temp2 = new String(getThirdTrackData());
		temp1 = temp1.replace("=", "D");
		temp2 = temp2.replace("=", "D");

		dua1 = Integer.toHexString(temp1.length());
		dua2 = Integer.toHexString(temp2.length());
		if (dua1.length() % 2 == 1)
			dua1 = "0" + dua1;
		if (dua2.length() % 2 == 1)
			dua2 = "0" + dua2;

		// An odd-length track gets an F so that it fills whole bytes.
		if (temp1.length() % 2 != 0) {
			temp1 += "F";
		}
		if (temp2.length() % 2 != 0) {
			temp2 += "F";
		}
		temp1 = dua1 + temp1;
		temp2 = dua2 + temp2;

		alltrackdata = temp1 + temp2;

		// Pads to a multiple of 8 bytes with 90 followed by 00 bytes, always adding 1 to 8 bytes.
		// For example, track 2 1234=5678 becomes 09 1234D5678F and track 3 12 becomes 02 12. That
		// is 16 hex characters in all, so buwei is 8 and a full block 90 00 00 00 00 00 00 00 is
		// appended.
		buwei = alltrackdata.length() % 16;
		buwei = 8 - buwei / 2;
		if (buwei > 0) {
			alltrackdata = alltrackdata + "90";
			for (i = 0; i < buwei - 1; i++)
				alltrackdata = alltrackdata + "00";
		}
		alldata = M3HexUtil.hexStringToByte(alltrackdata.toUpperCase());
		return alldata;
	}

	/**
	 * 将读卡返回字符串中的‘=’换为‘D’
	 * 
	 * @param src
	 * @return
	 */
	private String convertTrack(String src) {
		String dst = "";

		// A trailing '=' is turned into 'D' first because split drops trailing empty strings. For
		// example, 12=34= becomes 12=34D and then 12D34D.
		if (src.endsWith("=")) {
			src = src.substring(0, src.length() - 1);
			src = src + "D";
		}

		String[] srcSplit = src.split("=");
		int len = srcSplit.length;
		for (int i = 0; i < len; i++) {
			if (i != len - 1)
				dst += srcSplit[i] + "D";
			else
				dst += srcSplit[i];
		}

		return dst;
	}

    private byte[] formatTrackData(byte[] src) {
        if (null == src) {
        	return null;
        }
        // Strips leading sentinels in the order %, ;, +, ; (each at most once) and one trailing ?,
        // so ;1234=56? becomes 1234=56.
        String srcStr = new String(src);
        if (srcStr.startsWith("%")) {
        	srcStr = srcStr.substring(1, srcStr.length()); 
        }
        if (srcStr.startsWith(";")) {
        	srcStr = srcStr.substring(1, srcStr.length()); 
        }
        if (srcStr.startsWith("+")) {
        	srcStr = srcStr.substring(1, srcStr.length()); 
        }
        if (srcStr.startsWith(";")) {
        	srcStr = srcStr.substring(1, srcStr.length()); 
        }
        if (srcStr.endsWith("?")) {
        	srcStr = srcStr.substring(0, srcStr.length() - 1);
        }
        return srcStr.getBytes();
    }

	@Override
	public int describeContents() {
		return 0;
	}
	
	private void writeByteArray(Parcel dest, byte[] data){
		if(data == null){
			// Writes -1 for null so readByteArray can tell it apart from an empty array.
			dest.writeInt(-1);
		}else{
			dest.writeInt(data.length);
			dest.writeByteArray(data);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeByteArray(dest, firstTrackData);
		writeByteArray(dest, secondTrackData);
		writeByteArray(dest, thirdTrackData);
		writeByteArray(dest, trackDataEncrypeData);
	}

	public static final Parcelable.Creator<ParcelableTrackData> CREATOR = new Parcelable.Creator<ParcelableTrackData>() {

		public ParcelableTrackData createFromParcel(Parcel source) {
			return new ParcelableTrackData(source);
		}

		public ParcelableTrackData[] newArray(int size) {
			return new ParcelableTrackData[size];
		}
	};
	
	public String getServiceCode()
	{
		
		byte[] track2 = getSecondTrackData();
		if (null == track2 || track2.length == 0)
		{
			return null;
		}
		try {
			// Takes the six hex characters that start nine past the first D in the converted
			// second track and decodes them as bytes into a string; any exception gives null.
			String track2hex = HexUtil.bcd2str(track2);
			String serviceCodehex = track2hex.substring(track2hex.indexOf("D")+8+1,track2hex.indexOf("D")+8+1+6);
			return new String(HexUtil.hexStringToByte(serviceCodehex));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getExpireDate()
	{
		byte[] track2 = getSecondTrackData();
		if (null == track2 || track2.length == 0)
		{
			return null;
		}
		try {
			String track2hex = HexUtil.bcd2str(track2);
			// Takes the eight hex characters right after the first D and decodes them as four
			// bytes into a string; any exception gives null.
			String serviceCodehex = track2hex.substring(track2hex.indexOf("D") + 1, track2hex.indexOf("D") + 1
					+ 8);
			return new String(HexUtil.hexStringToByte(serviceCodehex));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
