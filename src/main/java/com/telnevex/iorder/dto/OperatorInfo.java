/*
 * Caches operator profiles keyed by operator ID and fetches missing ones over HTTP. load returns a
 * cached entry at once. Otherwise it starts a background request and returns null. When the reply
 * arrives it parses the XML, stores the operator node in the cache if the result code is "1", and
 * hands the callback whatever get then finds. reload drops the entry first, so load goes to the
 * server.
 */
package com.telnevex.iorder.dto;

import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.http.result.NTO;
import com.telnevex.iorder.model.XMLHeadV2;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.os.AsyncTask;

import java.util.HashMap;
import java.util.List;

public class OperatorInfo implements NTO{
    /**
     * Static and shared by every caller. OperatorDataFilter reads it through get, so its filters
     * see an operator only after a load has finished.
     */
    private static HashMap<String, OperatorInfo> mCacheMap = new HashMap<String, OperatorInfo>();

    public String no; // 工号,
    public String name; // 姓名,
    public String telephone; // 手机号码,
    public String id_card_no; // 身份证号码,
    public String group_no; // 用户组编号
    public String can_access_table_group; // 可访问的桌组,
    public String can_access_dish_group; // 可访问的菜品组,
    public List<OperatorInfoAuthority> authorities;

    public static OperatorInfo load(final Session session, final UtilCallback<OperatorInfo> _callback){
        OperatorInfo operatorInfo = get(session.operatorID);
        if(operatorInfo != null){
            return operatorInfo;
        } else {
            new AsyncTask<Object, Void, HttpResult<String>>() {
                Session session;
                UtilCallback<OperatorInfo> callback;

                @Override
                protected HttpResult<String> doInBackground(Object... params) {
                    // The session and callback arrive through execute's parameters, not through
                    // the enclosing final variables.
                    session = (Session) params[0];
                    callback = (UtilCallback<OperatorInfo>) params[1];
                    return HttpAccess.loadOperatorInfo(session.getOperatorID(), session.getPwd());
                }

                @Override
                protected void onPostExecute(HttpResult<String> httpResult) {
                    if(httpResult.isSuccess()){
                        String xml = httpResult.getData();
                        XMLHeadV2 xmlHead = XMLHeadV2.parse(xml);

                        if("1".equals(xmlHead.Result)){
                            try {
                                OperatorInfo info = XPathUtils.format(OperatorInfo.class, xmlHead.getNodeList("operator"));
                                mCacheMap.put(session.getOperatorID(), info);
                            } catch (Exception e) {
                            }
                        }
                    }
                    // Runs on failure too, so the callback gets null when nothing was cached,
                    // including when parsing throws.
                    callback.callback(get(session.getOperatorID()));
                }
            }.execute(session, _callback);
        }
        return null;
    }

    public static void reload(Session session, UtilCallback<OperatorInfo> callback){
        mCacheMap.remove(session.operatorID);
        load(session, callback);
    }

    public static OperatorInfo get(String operatorID){
        OperatorInfo operatorInfo = mCacheMap.get(operatorID);
        if(operatorInfo != null){
            return operatorInfo;
        }
        return null;

    }
}
