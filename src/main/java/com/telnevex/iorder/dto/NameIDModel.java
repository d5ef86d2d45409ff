package com.telnevex.iorder.dto;

/**
 * 只有Name and ID这种格式的Dto.
 */
public interface NameIDModel{

    public String getName();

    /**
     * ID is typed Object so implementations can use any key type.
     */
    public Object getID();
}
