/*
 * Persisted reason row with three nullable columns (BH, MC, PY) plus an in-memory selection flag
 * for list screens. It also acts as a CharSequence whose text is MC, so it can be passed wherever
 * text is expected and displays as its MC.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;

@Table(ver=3)
public class BackReason extends NDtoNTO implements CharSequence{
	
	@Column(id=10f,canull=true)
	public String BH;
	@Column(id=11f,canull=true)
	public String MC;
	@Column(id=12f,canull=true)
	public String PY;
	
	private boolean selected = false;

	public String getBh() {
		return BH;
	}

	public String getMc() {
		return MC;
	}

	public String getPy() {
		return PY;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

    @Override
    public int length() {
        return MC.length();
    }

    @Override
    public char charAt(int i) {
        return MC.charAt(i);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return MC.subSequence(start,end);
    }

    @Override
    public String toString() {
        return MC;
    }
}
