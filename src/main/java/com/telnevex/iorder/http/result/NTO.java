package com.telnevex.iorder.http.result;

//NetWork Transfer Object
public interface NTO {

}
