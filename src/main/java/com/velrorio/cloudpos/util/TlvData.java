/*
 * Looks up records in a hex string of tag-length-value records, where each hex pair is one byte.
 * Both lookups walk from the start and decode each tag and length to jump to the next record, so
 * the string must be well-formed from its first character. getIc55 uses getTagIndex to choose
 * where to cut the string.
 */
package com.velrorio.cloudpos.util;

public class TlvData {
	
	private String tlv;

	/**
	 * 跳过前42个字符后再进行解析
	 * @param tlv
	 */
	public TlvData(String tlv) {
		// Strings of 42 characters or fewer become empty, so every lookup then returns null or -1.
		this.tlv = tlv.length() > 42 ? tlv.substring(42) : "";
	}
	
	/**
	 * 为true时直接解析, 无需再进行数据截取
	 * @param tlv
	 * @param flag true 不截取, false 跳过前42个字符
	 */
	public TlvData(String tlv, boolean flag) {
		if (flag) {
			this.tlv = tlv;
		}else{
			this.tlv = tlv.length() > 42 ? tlv.substring(42) : "";
		}
	}

	public String getValueByTag(String tag) {
        if (tlv.equals("")) {
                return null;
        } else {
                int i = 0;
                while (i < tlv.length()) {
                	//tag所占字符数
                        int offset = 2;
                        //借助位运算判断tag是否占两个字节
                        byte tagFlag = (byte)Integer.valueOf("00011111", 2).intValue();
                        // A first byte whose low five bits are all set marks a two-byte tag. For
                        // example, 9F gives 0x9F & 0x1F = 0x1F, so offset becomes 4, while 57
                        // gives 0x17 and offset stays 2.
                        int tagFlagResult = Integer.parseInt(tlv.substring(i, i + 2), 16) & tagFlag;
                        if (tagFlag == tagFlagResult) {
                                offset = offset + 2;
                        }
                        
                        //长度域首字节
                        int lenInf = Integer.parseInt(tlv.substring(i + offset, i + offset + 2), 16);
                        //tag长度标志
                        int lenFlag = Integer.parseInt("80", 16);
                        //首字节最高位为1时, 低7位为后续长度字节数
                        //长度域所占字节数
                        int lenOffSet = String.valueOf(lenInf&lenFlag).equals("0") ? 1 : 1 + (Integer.parseInt("01111111", 2) & lenInf);
                        //tag数据长度
                        int dataLen = String.valueOf(lenInf&lenFlag).equals("0") ? lenInf : Integer.parseInt(tlv.substring(i + offset + (lenOffSet > 1 ? 2 : 0), i + offset + (lenOffSet > 1 ? 2 : 0) + (lenOffSet > 1 ? (lenOffSet - 1) * 2 : 2)), 16);
                        //是否为需要的tag
						boolean isNeedTag = tag.equals(tlv.substring(i, i + tag.length())) && tag.length() == offset;

                        // The value starts after the tag and a length field that is lenOffSet
                        // bytes long. In short form, length byte 08 gives lenOffSet 1 and dataLen
                        // 8. In long form, byte 81 has its high bit set, so lenOffSet is 2 and
                        // dataLen comes from the next byte: 10 gives 16 bytes, or 32 hex
                        // characters. A query matches only tags of its own width.
                        if(isNeedTag)
                                return this.tlv.substring(i + tag.length() + lenOffSet * 2, tag.length() + i + lenOffSet * 2 + dataLen * 2);
                        // Skips the whole record (tag, length field and value), all counted in hex
                        // characters.
                        i += offset + lenOffSet * 2 + dataLen * 2;
                }

                return null;
        }
	}

    /**
     * 根据tag数据获取tag所在的index值
     * @param tag
     * @return index值
     */
    public int getTagIndex(String tag) {
        // Uses the same walk as getValueByTag but returns the character offset where the matching
        // record's tag starts.
        int index = 0;
        if(tlv.equals("")) {
            index = -1;
            return index;
        } else {
            int i = 0;

            while(i < tlv.length()) {
                int offset = 2;
                byte tagFlag = (byte)Integer.parseInt("00011111", 2);
                int tagFlagResult = Integer.parseInt(tlv.substring(i, i + 2), 16) & tagFlag;
                if(tagFlag == tagFlagResult) {
                    offset += 2;
                }

                int lenInf = Integer.parseInt(tlv.substring(i + offset, i + offset + 2), 16);
                int lenFlag = Integer.parseInt("80", 16);
                int lenOffSet = String.valueOf(lenInf & lenFlag).equals("0")?1:1 + (Integer.parseInt("01111111", 2) & lenInf);
                int dataLen = String.valueOf(lenInf & lenFlag).equals("0")?lenInf:Integer.parseInt(tlv.substring(i + offset + (lenOffSet > 1?2:0), i + offset + (lenOffSet > 1?2:0) + (lenOffSet > 1?(lenOffSet - 1) * 2:2)), 16);
				boolean isNeedTag = tag.equals(tlv.substring(i, tag.length() + i)) && tag.length() == offset;

                if(isNeedTag) {
                    index = i;
                    return index;
                }

                i += offset + lenOffSet * 2 + dataLen * 2;
            }

            index = -1;
            return index;
        }
    }

    /**
     * ic55信息获取
     * @return
     */
    public String getIc55() {
        String backString = "";
        // Returns the whole string when tag 57 is absent; when it is present, returns the string
        // from the start of the 9F26 record onward.
        int index = getTagIndex("57");
        if (index == -1) {
            backString = this.tlv;
        } else {
            backString = tlv.substring(getTagIndex("9F26"));
        }
        return backString;
    }
}//end TlvData
