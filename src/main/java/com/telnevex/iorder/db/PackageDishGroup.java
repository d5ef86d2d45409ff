/*
 * One choice group within a package: its dishes, how many must be chosen and a display label built
 * once in the constructor. Two reserved group numbers change the behavior: "-10" is a fixed group
 * whose dishes cannot be changed, and "-20" is a free choice that allows stacking. Every other
 * number is an ordinary pick-N group.
 */
package com.telnevex.iorder.db;

import java.util.List;

public class PackageDishGroup{
	public final static String DEFAULT_GROUP_NO ="-10";
	public final static String OPTIONAL_MULTI="-20";
	/**
	 * True only when the group number is OPTIONAL_MULTI.
	 */
	private boolean canSelectMulti=false;
	private String dishGroupNumber;//分组编号
	private boolean hasMultiCountDish;//套餐商品中是否存在多份数商品
	public boolean isHasMultiCountDish() {
		return hasMultiCountDish;
	}

	public void setHasMultiCountDish(boolean hasMultiCountDish) {
		this.hasMultiCountDish = hasMultiCountDish;
	}

	private List<PackageDish> dishList;
	private float mNeedSelectCount;//需要选择的份数
	private int mGroupSize;//需要选择的商品的分组

	public boolean isDefaultGroup(){
		return DEFAULT_GROUP_NO.equals(this.dishGroupNumber);
	}
	public boolean canSelectMulti(){
		return canSelectMulti;
	}
	public PackageDishGroup() {
		super();
	}

	public String getDishGroupNumber() {
		return dishGroupNumber;
	}

	/**
	 * Label examples: size 3 with 2.0 needed gives "3选2", with 1.5 needed gives "3选1.5", and 0
	 * needed with size above 0 gives "(任选)不支持叠加".
	 */
	public PackageDishGroup(String dishGroupNumber,int groupSize,float canSelectCount,
			List<PackageDish> dishList,boolean hasMultiCountDish) {
		this.dishGroupNumber = dishGroupNumber;
		this.mGroupSize = groupSize;
		this.canSelectMulti=false;
		this.mNeedSelectCount = canSelectCount;
		this.dishList = dishList;
		this.hasMultiCountDish = hasMultiCountDish;

		if(DEFAULT_GROUP_NO.equals(dishGroupNumber)){
			groupName = "不可更换";
		}else if(OPTIONAL_MULTI.equals(dishGroupNumber)){
			groupName = "(任选)支持叠加";
			canSelectMulti=true;
		}else{
			// 任选项，可以选择一个，但是不支持叠加
			if(0.0f == mNeedSelectCount && mGroupSize > 0 ){
				groupName = "(任选)不支持叠加";
			}else{
				String gSize = String.valueOf(mNeedSelectCount);
				// Drops the ".0" when the count is a whole number, so 2.0 shows as "2".
				int needInt = (int) mNeedSelectCount;
				if(mNeedSelectCount == (float)needInt)
					gSize = String.valueOf(needInt);
				groupName = mGroupSize + "选"+gSize;
			}
		}
	}
	// 分组中的商品
	public List<PackageDish> getDishList() {
		return dishList;
	}

	// 每个分组里的应选商品数
	public float getNeedSelectCount() {
		return mNeedSelectCount;
	}

	public int getGroupSize() {
		return mGroupSize;
	}

	private String groupName;
	/**
	 * Ordinary groups show the label followed by four spaces and the group number; the two
	 * reserved groups show the label alone.
	 */
	public String getShowName(){
		if(DEFAULT_GROUP_NO.equals(dishGroupNumber) || OPTIONAL_MULTI.equals(dishGroupNumber))
			return groupName;
		return groupName + "    "+dishGroupNumber;
	}
	public String getGroupName() {
		return groupName;
	}
	/**
	 * Only the fixed default group blocks choosing dishes.
	 */
	public boolean canSelectDish(){
		if(DEFAULT_GROUP_NO.equals(dishGroupNumber)){
			return false;
		}
		return true;
	}
}
