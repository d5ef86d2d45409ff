/*
 * Stored meal period with a number, a name and start and end times kept as text; as a NameIDModel
 * its ID is the same number.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;
import com.telnevex.iorder.dto.NameIDModel;
import com.telnevex.iorder.http.result.NTO;

@Table(ver=4)
public class MealSection extends NDtoNTO implements NameIDModel,NTO {
	
	@Column(id=10)
	public Integer no;
	@Column(id=11,canull=true)
	public String name;
	@Column(id=12,canull=true)
	public String start_time;
	@Column(id=13,canull=true)
	public String end_time;
	public Integer getNo() {
		return no;
	}
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public Integer getID() {
		return no;
	}
	
	public String getStart_time() {
		return start_time;
	}
	
	public String getEnd_time() {
		return end_time;
	}
	
}
