/*
 * Visitor record that is stored as a table and also passed between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must handle fields in exactly the same
 * order. Each nullable number is preceded by a flag byte telling the reader whether a value
 * follows.
 */
package com.telnevex.iorder.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.telnevex.core.ndb.Dto;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;
import com.telnevex.iorder.http.result.NTO;

@Table(ver = 7)
public class OpenUser extends Dto implements NTO,Parcelable {

	@Column(id = 10)
	public String open_id;
	@Column(id = 11)
	public String open_user_name;
	@Column(id = 12,canull=true)
	public Integer visit_count;
	@Column(id = 13,canull=true)
	public Long previous_visit_time;//倒数第二次到访,第一次为null
	@Column(id = 14,canull=true)
	public Long last_visit_time;
	@Column(id = 15,canull=true)
	public Long create_time;//开台时间
	@Column(id = 16,canull=true)
	public String orderId;
	@Column(id=17,canull = true)
	public String cardNumber;

	public String getOpenId() {
		return open_id;
	}

	public String getOpenUserName() {
		return open_user_name;
	}

	/**
	 * Reports 1 when no count is stored.
	 */
	public Integer getVisitCount() {
		return visit_count==null?1:visit_count;
	}

	public String getCardNumber(){
		return cardNumber;
	}

	public Long getPreviousVisitTime() {
		return previous_visit_time;
	}

	public Long getLastVisitTime() {
		return last_visit_time;
	}

	public Long getCreate_time() {
		return create_time;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public OpenUser() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(open_id);
		dest.writeString(open_user_name);
		// Flag byte 0 means null and nothing follows; 1 means the value follows. The reader tests
		// for 0, so any nonzero flag is read as present.
		if (visit_count == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeInt(visit_count);
		}
		if (previous_visit_time == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeLong(previous_visit_time);
		}
		if (last_visit_time == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeLong(last_visit_time);
		}
		if (create_time == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeLong(create_time);
		}
		// cardNumber is written after orderId.
		dest.writeString(orderId);
		dest.writeString(cardNumber);
	}

	/**
	 * Mirrors writeToParcel step by step. A new field must be added at the same position in both
	 * methods, or every later field is read from the wrong bytes.
	 */
	protected OpenUser(Parcel in) {
		open_id = in.readString();
		open_user_name = in.readString();
		if (in.readByte() == 0) {
			visit_count = null;
		} else {
			visit_count = in.readInt();
		}
		if (in.readByte() == 0) {
			previous_visit_time = null;
		} else {
			previous_visit_time = in.readLong();
		}
		if (in.readByte() == 0) {
			last_visit_time = null;
		} else {
			last_visit_time = in.readLong();
		}
		if (in.readByte() == 0) {
			create_time = null;
		} else {
			create_time = in.readLong();
		}
		orderId = in.readString();
		cardNumber = in.readString();
	}

	/**
	 * Android uses this to rebuild OpenUser objects and arrays from a Parcel.
	 */
	public static final Creator<OpenUser> CREATOR = new Creator<OpenUser>() {
		@Override
		public OpenUser createFromParcel(Parcel in) {
			return new OpenUser(in);
		}

		@Override
		public OpenUser[] newArray(int size) {
			return new OpenUser[size];
		}
	};
}
