/*
 * Persisted cooking-method row exposed through DishTagItem. Each interface getter returns one of
 * six nullable columns; FJSF and FJSFBL are BigDecimal and the rest are strings.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;

import java.math.BigDecimal;

/**
 * 做法表
 *
 */
@Table(ver=7)
public class CookWay extends NDtoNTO implements DishTagItem{
	
	@Column(id=10f,canull=true)
	public String BH;
	@Column(id=11f,canull=true)
	public String MC;
	@Column(id=12f,canull=true)
	public String PY;
    /**
     * These three columns add to the BH, MC and PY set that BackReason also uses.
     */
    @Column(id=13f,canull=true)
    public BigDecimal FJSF;
    @Column(id=14f,canull=true)
    public BigDecimal FJSFBL;
    @Column(id=15f,canull=true)
    public String ZZLB;
	
	@Override
	public String getBh() {
		return BH;
	}

	@Override
	public String getMc() {
		return MC;
	}

	@Override
	public String getPy() {
		return PY;
	}

    @Override
    public BigDecimal getFjsf() {
        return FJSF;
    }

    @Override
    public BigDecimal getFjsfbl() {
        return FJSFBL;
    }

    @Override
    public String getZzlb() {
        return ZZLB;
    }
}
