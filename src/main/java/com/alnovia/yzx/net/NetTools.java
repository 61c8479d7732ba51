/*
 * Wraps every request the app makes to its own HTTP server and to the Easemob chat service,
 * turning each raw reply into either a parsed object or one of the State strings. Each public
 * method builds RequestParams, most often a JSON object sent as text under the key "data", posts
 * it with Client.post to one of the URL constants built on HOME, and reads the text reply in an
 * anonymous callback. Every outcome, success or failure, leaves through runo, which moves to the
 * main thread and ignores a null callback, so callers must check what type of object they receive:
 * a State string, an entity, a list, an Integer or a String array. Registration creates the chat
 * account before the app account, and login calls the chat login only after the server accepts the
 * credentials. Many methods read the current user from MyApplication.myapp, so a user must already
 * be set before they are called.
 */
package com.alnovia.yzx.net;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.loopj.android.http.RequestParams;
import com.alnovia.yzx.MyApplication;
import com.alnovia.yzx.entity.NameUrl;
import com.alnovia.yzx.entity.Order;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.JsonTool;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 和网络请求相关的操作
 */
public class NetTools {

    /*
     * 状态的一些说明: net_err 网络错误; no_user 没有这个用户; pwd_err 密码错误; ok 成功; has 已经存在;
     * no_data 没有更多数据; empty 空,也有可能失败; change 信息改变，主要应用于订单接单; failed 失败.
     */
    public static interface State {
        /**
         * Interface fields are implicitly public static final, so these act as constants. Several
         * are compared with equals against the raw reply and then passed on unchanged, so changing
         * a value changes both what is matched and what callers receive.
         */
        public String NET_ERR = "net_err";
        public String NO_USER = "no_user";
        public String PWD_ERR = "pwd_err";
        public String RESULT_OK = "ok";
        public String RESULT_HAS = "has";
        public String NO_DATA = "no_data";
        public String RESULT_EMPTY = "empty";
        public String RESULT_FAILED = "failed";
        public String RESULT_CHANGE = "change";
    }

    /* 首页: 系统属性 yzx.home 可指向别的服务器 */
    public static final String HOME = System.getProperty("yzx.home", "http://203.0.113.10/wt");
    /* 获取几位用户信息到首页 */
    public static final String GET_GUIDES = HOME + "/user/get_guides.a";
    /* 上传图片 */
    public static final String UP_HEAD = HOME + "/user/up_head.a";
    /**
     * 用户登录
     */
    public static final String LOGIN = HOME + "/user/login.a";
    /**
     * 用户注册
     */
    public static final String REGIST = HOME + "/user/regist.a";
    /**
     * 用户修改信息
     */
    public static final String UPDATE = HOME + "/user/update.a";
    /*
     * 由id获得头像和姓名
     */
    public static final String GET_NAMEURL_BY_ID = HOME + "/user/get_name_url_by_id.a";
    /*
     * 由mobile获得头像和姓名
     */
    public static final String GET_NAME_URL = HOME + "/user/get_name_url.a";
    /*
     * 获得一个单独用户的信息
     */
    public static final String GET_ONE_USER = HOME + "/user/get_one_user.a";
    /*
     * 保存订单
     */
    public static final String UP_ORDER = HOME + "/order/save_order.a";
    /*
     * 导游获得自己的订单
     */
    public static final String GET_GUIDE_SELF_ORDERS = HOME + "/order/get_guide_self_orders.a";
    /*
     * 返回订单界面需要显示的三个数据
     */
    public static final String GET_FRONT_THREE_ORDERS = HOME + "/order/get_front_three_order.a";
    /*
     * 获得导游服务的游客数量
     */
    public static final String GET_GUIDE_SERVICE_COUNT = HOME + "/user/get_guide_service_count.a";
    /*
     * 获得单个导游的订单
     */
    public static final String GET_SINGLE_GUIDE_ORDERS = HOME + "/order/get_single_guide_orders.a";
    /*
     * 搜索订单
     */
    public static final String SEARCH_ORDERS = HOME + "/order/search_orders.a";
    /*
     * 游客确定完成订单
     */
    public static final String TOURIST_SURE_COMPLETE = HOME + "/order/tourist_sure.a";
    /*
     * 获得游客自己的自己订单
     */
    public static final String GET_TOURIST_SELF_ORDERS = HOME + "/order/get_tourist_self_order.a";
    /*
     * 游客确定订单
     */
    public static final String TOURIST_SURE_ORDER = HOME + "/order/tourist_sure_order.a";
    /*
     * 导游拒绝了一个游客
     */
    public static final String GUIDE_REFUSE_TOURIST = HOME + "/order/guide_refuse_tourist.a";
    /*
     * 导游取消
     */
    public static final String GUIDE_CANCLE_TASK = HOME + "/order/guide_cancle_task.a";
    /*
     * 游客取消
     */
    public static final String TOURIST_CANCLE_TASK = HOME + "/order/tourist_cancle_task.a";
    /*
     * 更新检查
     */
    public static final String CHECK_UPDATE = HOME + "/other/check_update.a";
    /*
     * 向应用提交建议
     */
    public static final String UP_SUGGEST = HOME + "/other/up_suggest.a";

    /**
     * 登录，登录失败后可能会返回：net_err; no_user ,pwd_err
     * 
     * @param mobile
     * @param pwd
     */
    public static void login(final ObjectRunnable run, final String mobile,
            final String pwd) {
        // Credentials go as plain form fields. The reply is expected to be "no_user", "pwd_err" or
        // the user's JSON.
        RequestParams rr = new RequestParams();
        rr.put("mobile", mobile);
        rr.put("pwd", pwd);
        Client.post(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                if (obj != null) {
                    String result = obj.toString();
                    // Matching is exact, so any other reply, including text that is not user JSON,
                    // falls through to the chat login and parsing branch.
                    if (result.equals(State.NO_USER)) {
                        runo(run, State.NO_USER);
                    } else if (result.equals(State.PWD_ERR)) {
                        runo(run, State.PWD_ERR);
                    } else {
                        try {
                            // The chat login must succeed before anything is stored. If it fails,
                            // no user is saved and the caller gets NET_ERR.
                            emLogin(mobile, new ObjectRunnable() {

                                @Override
                                public void run(Object obj) {
                                    if (obj != null) {
                                        // The reply captured from the outer callback is parsed
                                        // only after the chat login succeeds. The user is then
                                        // written to file and set on MyApplication before the
                                        // caller is told, so the caller can read it from
                                        // MyApplication straight away.
                                        UserInfo user = JsonTool.jsonToObj(result, UserInfo.class);
                                        FileTools.saveUser(user);
                                        MyApplication.myapp.setUser(user);
                                        runo(run, user);
                                    } else {
                                        runo(run, State.NET_ERR);
                                    }
                                }
                                
                            });
                        } catch (Exception e) {
                            // Only an exception thrown while emLogin is being started lands here.
                            // Failures reported later by the chat service come back as a null obj
                            // in the inner callback.
                            runo(run, State.NET_ERR);
                        }
                    }
                } else {
                    // Client.post hands back null when the request itself failed. Every method in
                    // this class maps that case to NET_ERR.
                    runo(run, State.NET_ERR);
                }
            }
        }, rr, LOGIN);
    }

    /*
     * 环信登录
     */
    public static void emLogin(final String mobile, final ObjectRunnable run) {
        // 调用sdk登陆方法登陆聊天服务器
        EMChatManager.getInstance().login(mobile, Tools.MD5(mobile).substring(0, 8), new EMCallBack() {
            @Override
            public void onSuccess() {
                // The empty string is only a non-null success marker. Callers of emLogin test for
                // null, not for the text.
                runo(run, "");
            }

            // Progress reports are ignored. Only the final success or error reaches the callback.
            @Override
            public void onProgress(int arg0, String arg1) {
            }

            @Override
            public void onError(int arg0, String arg1) {
                // The error code and message are dropped, so callers cannot tell one chat login
                // failure from another.
                runo(run, null);
            }
        });
    }

    /**
     * 用户注册
     * 
     * @param run
     * @param mobile
     * @param pwd
     * @param nick_name
     * @param gender
     * @param type
     */
    public static void regist(final ObjectRunnable run, final String mobile,
            final String pwd, final String gender, final String type,
            final String nick_name) {
        // The chat account is created first, and the HTTP registration runs only once that step
        // reports success. Because emRegist treats an existing account as success, calling regist
        // again after a failed HTTP step still reaches the server.
        emRegist(mobile, new ObjectRunnable() {

            @Override
            public void run(Object obj) {
                if (obj != null) {
                    RequestParams rr = new RequestParams();
                    rr.put("mobile", mobile);
                    rr.put("pwd", pwd);
                    rr.put("gender", gender);
                    rr.put("type", type);
                    rr.put("nick_name", nick_name);
                    Client.post(new ObjectRunnable() {
                        @Override
                        public void run(Object obj) {
                            if (obj != null) {
                                String result = obj.toString();
                                // contains is used rather than equals, and "ok" is tested before
                                // "has". A reply of "ok" gives RESULT_OK, "has" gives RESULT_HAS,
                                // and a reply containing both gives RESULT_OK.
                                if (result.contains(State.RESULT_OK)) {
                                    runo(run, State.RESULT_OK);
                                } else if (result.contains(State.RESULT_HAS)) {
                                    runo(run, State.RESULT_HAS);
                                } else {
                                    // Any other reply is reported as NET_ERR, with no separate
                                    // failure state.
                                    runo(run, State.NET_ERR);
                                }
                            } else {
                                runo(run, State.NET_ERR);
                            }
                        }
                    }, rr, REGIST);
                } else {
                    // The chat account could not be created, so no HTTP request is made.
                    runo(run, State.NET_ERR);
                }
            }

        });
    }

    /**
     * 环信注册
     * @param mobile
     * @param run
     */
    private static void emRegist(final String mobile, final ObjectRunnable run) {
        // createAccountOnServer is called synchronously inside a task handed to Tools.exec, and
        // its outcome returns through runo like every other result.
        Tools.exec(new Runnable() {
            @Override
            public void run() {
                try {
                    // The chat password is the first eight characters of Tools.MD5(mobile).
                    // emLogin derives it the same way, so the two must stay identical or accounts
                    // created here will fail to log in.
                    EMChatManager.getInstance().createAccountOnServer(mobile, Tools.MD5(mobile).substring(0, 8));
                    runo(run, "");
                } catch (EaseMobException e) {
                    // An error message containing "conflict" is taken to mean the account already
                    // exists. It counts as success so that registration can be retried. Any other
                    // chat error, or one with no message, delivers null.
                    if (e != null && e.getMessage() != null && e.getMessage().indexOf("conflict") != -1) {
                        runo(run, "");
                    } else {
                        runo(run, null);// 环信注册失败
                    }
                }
            }
        });
    }

    /**
     * 修改用户信息
     * 
     * @param run
     * @param u
     */
    public static void update(final ObjectRunnable run, UserInfo u) {
        // A missing id is filled in from the logged-in user, so an update without an id targets
        // the current account. This changes the passed UserInfo object and requires a current
        // user.
        if (u.getId() == null) {
            u.setId(MyApplication.myapp.getUserInfo().getId());
        }
        Client.post(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                if (obj != null) {
                    // Success is any reply containing "ok". Every other reply, like a failed
                    // request, is reported as NET_ERR.
                    if (obj.toString().contains(State.RESULT_OK)) {
                        runo(run, State.RESULT_OK);
                    } else {
                        runo(run, State.NET_ERR);
                    }
                } else {
                    runo(run, State.NET_ERR);
                }
            }
        }, new RequestParams("data", JSON.toJSON(u)), UPDATE);
    }

    /**
     * 上传图片
     * @param base64
     * @param run
     */
    public static void upHead(final String base64, final ObjectRunnable run) {
        // The image travels as base64 text under "data", next to the current user's id, so a user
        // must be logged in.
        RequestParams rr = new RequestParams();
        rr.put("data", base64);
        rr.put("id", MyApplication.myapp.getUserInfo().getId());
        Client.post(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                if (obj != null) {
                    String result = obj.toString();
                    // Success is recognised only by a reply starting with "/photo", and that reply
                    // is the stored image path handed to the caller. Any other text becomes
                    // NET_ERR.
                    if (result.startsWith("/photo")) {
                        // 上传成功后，返回的是头像的url路径
                        runo(run, result);
                    } else {
                        runo(run, State.NET_ERR);
                    }
                } else {
                    runo(run, State.NET_ERR);
                }
            }
        }, rr, UP_HEAD);
    }

    /**
     * 用户首页获得导游的信息.
     * 
     * @param page
     *            分页
     * @param province
     * @param by
     */
    public static void getGuides(int page, String province, final String by, final ObjectRunnable run) {
        // The page number is sent as text, and province and by are passed through as given.
        RequestParams rr = new RequestParams();
        rr.put("page", String.valueOf(page));
        rr.put("province", province);
        rr.put("by", by);
        Client.post(new ObjectRunnable() {

            /**
             * 空列表或解析失败时返回 no_data
             */
            @Override
            public void run(Object obj) {
                if (obj != null) {
                    String result = obj.toString();
                    try {
                        List<UserInfo> list = JsonTool.jsonToListObj(result, UserInfo.class);
                        // Because this branch throws, a delivered list is never empty. Callers can
                        // treat NO_DATA as the end of paging.
                        if (Tools.isEmptyList(list)) { throw new Exception(); }
                        runo(run, list);
                    } catch (Exception e) {
                        runo(run, State.NO_DATA);
                    }
                } else {
                    runo(run, State.NET_ERR);
                }
            }
        }, rr, GET_GUIDES);
    }

    /**
     * 由mobile获得name+url
     * 
     * @param run
     * @param mobile
     */
    public static void getNameUrlByMobile(final ObjectRunnable run, String mobile) {
        // Unlike the list methods, there is no emptiness check here. Whatever jsonToObj returns
        // without throwing is delivered, and only a parse exception becomes NO_DATA.
        Client.post(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                if (obj != null) {
                    String result = obj.toString();
                    try {
                        NameUrl nn = JsonTool.jsonToObj(result, NameUrl.class);
                        runo(run, nn);
                    } catch (Exception e) {
                        runo(run, State.NO_DATA);
                    }
                } else {
                    runo(run, State.NET_ERR);
                }
            }
        }, new RequestParams("mobile", mobile), GET_NAME_URL);
    }

    /**
     * 由mobile获得个人的单独信息
     * 
     * @param mobile
     * @param run
     */
    public static void getOneUser(String mobile, final ObjectRunnable run) {
        // A reply that cannot be parsed as a user is reported as NO_USER rather than NO_DATA.
        Client.post(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                if (obj != null) {
                    String result = obj.toString();
                    try {
                        UserInfo ui = JsonTool.jsonToObj(result, UserInfo.class);
                        runo(run, ui);
                    } catch (Exception e) {
                        runo(run, State.NO_USER);
                    }
                } else {
                    runo(run, State.NET_ERR);
                }
            }
        }, new RequestParams("mobile", mobile), GET_ONE_USER);
    }

    /**
     * 上传订单
     * 
     * @param order
     *            订单
     * @param bmp
     *            订单图片
     * @param run
     *            回调
     */
    public static void upOrder(Order order, Bitmap bmp, final ObjectRunnable run) {
        // The order is serialised to a JSON string, and the bitmap is compressed to base64 by
        // Tools. Both go in a single request, so a large image makes the whole upload larger.
        RequestParams rr = new RequestParams();
        rr.put("data", JSON.toJSONString(order));
        rr.put("image", Tools.bitmapToBase64Str_compress(bmp));
        Client.post(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                if (obj != null) {
                    if (obj.toString().contains(State.RESULT_OK)) {
                        runo(run, State.RESULT_OK);
                    } else {
                        runo(run, State.NET_ERR);
                    }
                } else {
                    runo(run, State.NET_ERR);
                }
            }
        }, rr, UP_ORDER);
    }

    /*
     * 获得导游自己的订单
     * 
     * @param page
     *            分页
     * @param state
     *            订单状态
     */
    public static void getGuideSelfOrders(int page, String state, final ObjectRunnable run) {
        // Page and state go inside a JSON object that is sent as text under "data". A missing
        // current user throws NullPointerException, which this JSONException handler does not
        // catch.
        JSONObject jo = new JSONObject();
        try {
            jo.put("mobile", MyApplication.myapp.getUserInfo().getMobile());
            jo.put("page", String.valueOf(page));
            jo.put("state", state);
        } catch (JSONException e1) {
            // No request will be made, so the shared wait dialog is closed here before NET_ERR is
            // delivered. Without this the dialog would stay on screen.
            UITools.dismissWaitDialog();
            runo(run, State.NET_ERR);
            return;
        }
        Client.post(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                if (obj != null) {
                    String result = obj.toString();
                    try {
                        List<Order> list = JsonTool.jsonToListObj(result, Order.class);
                        if (Tools.isEmptyList(list)) { throw new Exception(); }
                        runo(run, list);
                    } catch (Exception e) {
                        runo(run, State.NO_DATA);
                    }
                } else {
                    runo(run, State.NET_ERR);
                }
            }
        }, new RequestParams("data", jo.toString()), GET_GUIDE_SELF_ORDERS);
    }

    /*
     * 导游请求取消自己的订单
     */
    public static void guideCancleTask(String oid, String t_mobile, boolean hasOrdered, final ObjectRunnable run) {
        // The current user is sent as "mobile" and the order id as "oid".
        JSONObject jo = new JSONObject();
        try {
            jo.put("mobile", MyApplication.myapp.getUserInfo().getMobile());
            jo.put("oid", oid);
            // "has" is "yes" together with the tourist's mobile only when the order has already
            // been taken. Otherwise "has" is an empty string and t_mobile is left out.
            if (hasOrdered) {
                jo.put("has", "yes");
                jo.put("t_mobile", t_mobile);
            } else {
                jo.put("has", "");
            }
        } catch (JSONException e1) {
            UITools.dismissWaitDialog();
            runo(run, State.NET_ERR);
            return;
        }

        Client.post(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                if (obj != null) {
                    String result = obj.toString();
                    // Each known reply is matched exactly. The server's "err" and any unknown text
                    // both become NET_ERR, while "ok", "has", "change" and "empty" pass through
                    // for the caller to tell apart.
                    if (result.equals("err")) {
                        runo(run, State.NET_ERR);
                    } else if (result.equals(State.RESULT_OK)) {
                        runo(run, State.RESULT_OK);
                    } else if (result.equals(State.RESULT_HAS)) {
                        runo(run, State.RESULT_HAS);
                    } else if (result.equals(State.RESULT_CHANGE)) {
                        runo(run, State.RESULT_CHANGE);
                    } else if (result.equals(State.RESULT_EMPTY)) {
                        runo(run, State.RESULT_EMPTY);
                    } else {
                        runo(run, State.NET_ERR);
                    }
                } else {
                    runo(run, State.NET_ERR);
                }

            }
        }, new RequestParams("data", jo.toString()), GUIDE_CANCLE_TASK);
    }

    /*
     * 导游拒绝一个游客
     */
    public static void guideResuseTourist(String tmobile, String oid, final ObjectRunnable run) {
        // This handler catches Exception, so a missing current user (a NullPointerException) is
        // also reported as NET_ERR instead of propagating.
        JSONObject jo = new JSONObject();
        try {
            jo.put("t_mobile", tmobile);
            jo.put("mobile", MyApplication.myapp.getUserInfo().getMobile());
            jo.put("oid", oid);
        } catch (Exception e1) {
            UITools.dismissWaitDialog();
            runo(run, State.NET_ERR);
            return;
        }
        Client.post(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                if (obj != null) {
                    String result = obj.toString();
                    // The literal "empty" equals the value of State.RESULT_EMPTY, so the reply is
                    // passed through unchanged.
                    if (result.equals("empty")) {
                        runo(run, State.RESULT_EMPTY);
                    } else if (result.equals("err")) {
                        runo(run, State.NET_ERR);
                    } else if (result.equals(State.RESULT_OK)) {
                        runo(run, State.RESULT_OK);
                    }else if (result.equals(State.RESULT_CHANGE)) {
                        runo(run, State.RESULT_CHANGE);
                    } else {
                        runo(run, State.NET_ERR);
                    }
                } else {
                    runo(run, State.NET_ERR);
                }
            }
        }, new RequestParams("data", jo.toString()), GUIDE_REFUSE_TOURIST);
    }

    /**
     * 游客获得自己的订单
     * 
     * @param page
     *            分页
     * @param state
     *            订单状态
     */
    public static void getTouristSelfOrders(int page, String state, final ObjectRunnable run) {
        // Built the same way as the guide's own order query, but sent to the tourist endpoint.
        // Page is sent as text.
        JSONObject jo = new JSONObject();
        try {
            jo.put("mobile", MyApplication.myapp.getUserInfo().getMobile());
            jo.put("page", String.valueOf(page));
            jo.put("state", state);
        } catch (JSONException e1) {
            UITools.dismissWaitDialog();
            runo(run, State.NET_ERR);
            return;
        }
        Client.post(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                if (obj != null) {
                    String result = obj.toString();
                    try {
                        List<Order> list = JsonTool.jsonToListObj(result, Order.class);
                        if (Tools.isEmptyList(list)) { throw new Exception(); }
                        runo(run, list);
                    } catch (Exception e) {
                        runo(run, State.NO_DATA);
                    }
                } else {
                    runo(run, State.NET_ERR);
                }
            }
        }, new RequestParams("data", jo.toString()), GET_TOURIST_SELF_ORDERS);
    }

    /*
     * 游客取消订单
     */
    public static void touristCancleTask(String oid, String gmobile, final ObjectRunnable run) {
        // The guide is sent under "gmobile" and the current user under "mobile". The server
        // expects these exact keys.
        JSONObject jo = new JSONObject();
        try {
            jo.put("mobile", MyApplication.myapp.getUserInfo().getMobile());
            jo.put("oid", oid);
            jo.put("gmobile", gmobile);
        } catch (Exception e1) {
            UITools.dismissWaitDialog();
            runo(run, State.NET_ERR);
            return;
        }
        Client.post(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                if (obj != null) {
                    String result = obj.toString();
                    // The server's "cancle" reply is mapped to RESULT_EMPTY, so callers see
                    // "empty" for it.
                    if (result.equals("cancle")) {
                        runo(run, State.RESULT_EMPTY);
                    } else if (result.equals(State.RESULT_HAS)) {
                        runo(run, State.RESULT_HAS);
                    } else if (result.equals(State.RESULT_OK)) {
                        runo(run, State.RESULT_OK);
                    } else if (result.equals("err")) {
                        runo(run, State.NET_ERR);
                    } else {
                        runo(run, State.NET_ERR);
                    }
                } else {
                    runo(run, State.NET_ERR);
                }
            }
        }, new RequestParams("data", jo.toString()), TOURIST_CANCLE_TASK);
    }

    /*
     * 由游客确定完成订单
     */
    public static void touristSureComplete(String gmobile, String oid, final ObjectRunnable run) {
        // Here the current user goes under "tmobile", not the "mobile" used by the cancel request,
        // to match what this endpoint reads.
        JSONObject jo = new JSONObject();
        try {
            jo.put("tmobile", MyApplication.myapp.getUserInfo().getMobile());
            jo.put("oid", oid);
            jo.put("gmobile", gmobile);
        } catch (Exception e1) {
            UITools.dismissWaitDialog();
            runo(run, State.NET_ERR);
            return;
        }
        Client.post(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                if (obj != null) {
                    String result = obj.toString();
                    // "empty", "failed" and "ok" pass through unchanged, and "err" or unknown text
                    // becomes NET_ERR.
                    if (result.equals("empty")) {
                        runo(run, State.RESULT_EMPTY);
                    } else if (result.equals(State.RESULT_FAILED)) {
                        runo(run, State.RESULT_FAILED);
                    } else if (result.equals(State.RESULT_OK)) {
                        runo(run, State.RESULT_OK);
                    } else if (result.equals("err")) {
                        runo(run, State.NET_ERR);
                    } else {
                        runo(run, State.NET_ERR);
                    }
                } else {
                    runo(run, State.NET_ERR);
                }
            }
        }, new RequestParams("data", jo.toString()), TOURIST_SURE_COMPLETE);
    }

    /**
     * 搜索订单
     * 
     * @param startTime
     * @param endTime
     * @param nameKey
     * @param where
     * @param page
     * @param run
     */
    public static void getOrders(String startTime, String endTime, String nameKey, String where, int page,
            final ObjectRunnable run) {

        // page and id are turned into text by concatenation. For example, page 2 is sent as "2",
        // and a null id would be sent as the text "null".
        JSONObject jo = new JSONObject();
        try {
            jo.put("start_time", startTime);
            jo.put("end_time", endTime);
            jo.put("name_key", nameKey);
            jo.put("where", where);
            jo.put("page", page + "");
            jo.put("id", MyApplication.myapp.getUserInfo().getId() + "");
            jo.put("mobile", MyApplication.myapp.getUserInfo().getMobile());
        } catch (JSONException e1) {
            UITools.dismissWaitDialog();
            runo(run, State.NET_ERR);
            return;
        }

        Client.post(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                if (obj != null) {
                    String result = obj.toString();
                    try {
                        List<Order> list = JsonTool.jsonToListObj(result, Order.class);
                        // An empty search result is reported as NO_DATA, the same as a reply that
                        // cannot be parsed.
                        if (Tools.isEmptyList(list)) { throw new Exception(); }
                        runo(run, list);
                    } catch (Exception e) {
                        runo(run, State.NO_DATA);
                    }
                } else {
                    runo(run, State.NET_ERR);
                }
            }
        }, new RequestParams("data", jo.toString()), SEARCH_ORDERS);
    }

    /*
     * 游客确定订单，然后请求数据
     */
    public static void touristSureOrder(String gmobile, String oid, final ObjectRunnable run) {
        // The guide goes under "gmobile" and the current user under "tmobile", as in
        // touristSureComplete.
        JSONObject jo = new JSONObject();
        try {
            jo.put("gmobile", gmobile);
            jo.put("tmobile", MyApplication.myapp.getUserInfo().getMobile());
            jo.put("oid", oid);
        } catch (Exception e1) {
            UITools.dismissWaitDialog();
            runo(run, State.NET_ERR);
            return;
        }

        Client.post(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                if (obj != null) {
                    String result = obj.toString();
                    // Five exact replies are recognised: "ok", "empty", "failed" and "has" pass
                    // through, while "err" and anything else become NET_ERR.
                    if (result.equals(State.RESULT_OK)) {
                        runo(run, State.RESULT_OK);
                    } else if (result.equals("err")) {
                        runo(run, State.NET_ERR);
                    } else if (result.equals("empty")) {
                        runo(run, State.RESULT_EMPTY);
                    } else if (result.equals(State.RESULT_FAILED)) {
                        runo(run, State.RESULT_FAILED);
                    } else if (result.equals(State.RESULT_HAS)) {
                        runo(run, State.RESULT_HAS);
                    } else {
                        runo(run, State.NET_ERR);
                    }

                } else {
                    runo(run, State.NET_ERR);
                }
            }
        }, new RequestParams("data", jo.toString()), TOURIST_SURE_ORDER);
    }

    /*
     * 导游登录后获得自己的服务数量
     */
    public static void getGuideServiceCount(final ObjectRunnable run) {
        // Both the mobile and the id of the current user are sent, with the id turned into text by
        // concatenation.
        JSONObject jo = new JSONObject();
        try {
            jo.put("mobile", MyApplication.myapp.getUserInfo().getMobile());
            jo.put("id", MyApplication.myapp.getUserInfo().getId() + "");
        } catch (Exception e1) {
            UITools.dismissWaitDialog();
            runo(run, State.NET_ERR);
            return;
        }
        Client.post(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                if (obj != null) {
                    try {
                        String result = obj.toString();
                        // The reply must be plain decimal text. For example, "12" delivers the
                        // Integer 12, while "err" throws NumberFormatException and becomes
                        // NET_ERR.
                        runo(run, Integer.parseInt(result));
                    } catch (Exception e) {
                        runo(run, State.NET_ERR);
                    }
                } else {
                    runo(run, State.NET_ERR);
                }
            }
        }, new RequestParams("data", jo.toString()), GET_GUIDE_SERVICE_COUNT);
    }

    /*
     * 返回订单界面需要显示的三个订单
     */
    public static void getFrontThreeOrder(String mobile, final ObjectRunnable run) {
        // There is no paging and no emptiness check. An empty list is delivered as it is, unlike
        // the other list methods, and only a parse exception becomes NO_DATA.
        Client.post(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                if (obj != null) {
                    try {
                        List<Order> list = JsonTool.jsonToListObj(obj.toString(), Order.class);
                        runo(run, list);
                    } catch (Exception e) {
                        runo(run, State.NO_DATA);
                    }
                } else {
                    runo(run, State.NET_ERR);
                }
            }
        }, new RequestParams("mobile", mobile), GET_FRONT_THREE_ORDERS);
    }

    /*
     * 导游主页面进入订单界面获得他的订单
     */
    public static void getSingleGuideOrders(String gmobile, int page, final ObjectRunnable run) {
        // The guide's mobile comes from the argument, not from the current user, so this can query
        // any guide's orders.
        JSONObject jo = new JSONObject();
        try {
            jo.put("gmobile", gmobile);
            jo.put("page", String.valueOf(page));
        } catch (Exception e1) {
            UITools.dismissWaitDialog();
            runo(run, State.NET_ERR);
            return;
        }

        Client.post(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                if (obj != null) {
                    String result = obj.toString();
                    try {
                        List<Order> list = JsonTool.jsonToListObj(result, Order.class);
                        if (Tools.isEmptyList(list)) { throw new Exception(); }
                        runo(run, list);
                    } catch (Exception e) {
                        runo(run, State.NO_DATA);
                    }
                } else {
                    runo(run, State.NET_ERR);
                }
            }
        }, new RequestParams("data", jo.toString()), GET_SINGLE_GUIDE_ORDERS);
    }

    /**
     * The try covers both building the JSON and starting the post. A failure in either closes the
     * wait dialog and reports NET_ERR.
     */
    public static void upSuggest(final ObjectRunnable run, String connection, String text) {
        try {
            // Tools.getJsonObject pairs keys with values by position, so the two arrays must stay
            // in the same order and be the same length.
            JSONObject jo = Tools.getJsonObject(new String[] { "mobile", "conn", "text" },
                    new String[] { MyApplication.myapp.getUserInfo().getMobile(), connection, text });
            Client.post(new ObjectRunnable() {
                @Override
                public void run(Object obj) {
                    if (obj != null) {
                        // Any non-null reply counts as success, and its content is never
                        // inspected.
                        runo(run, State.RESULT_OK);
                    }else{
                        runo(run, State.NET_ERR);
                    }
                }
            }, getRequestParams(jo.toString()), UP_SUGGEST);
        } catch (Exception e1) {
            UITools.dismissWaitDialog();
            runo(run, State.NET_ERR);
        }
    }

    /*
     * 检查更新
     */
    public static void checkUpdate(final ObjectRunnable run) {
        // The installed version is sent as "now_version" and is also kept for comparison with the
        // reply.
        final String vs = Tools.getVersion();
        Client.post(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                if (obj != null) {
                    try {
                        JSONObject jo = new JSONObject(obj.toString());
                        // Equality means there is no update. Throwing routes that case, a
                        // malformed reply, or missing keys to RESULT_EMPTY. For example, installed
                        // "1.2" and a reply of "1.3" delivers {"1.3", url}. Only equality is
                        // tested, so any different version counts as an update.
                        if (jo.getString("version").equals(vs)) { throw new Exception(); }
                        runo(run, new String[] { jo.getString("version"), jo.getString("url") });
                    } catch (Exception e) {
                        runo(run, State.RESULT_EMPTY);
                    }
                } else {
                    runo(run, State.NET_ERR);
                }
            }
        }, getRequestParams("now_version", vs), CHECK_UPDATE);
    }

    /**
     * Every result of this class passes through here. A null callback is silently skipped, and the
     * call is handed to Tools.runOnMain so callbacks can touch the UI.
     */
    static void runo(final ObjectRunnable run, final Object obj) {
        if (run != null) {
            Tools.runOnMain(new Runnable() {
                @Override
                public void run() {
                    run.run(obj);
                }
            });
        }
    }

    /**
     * Builds a request with a single key and value pair, used for the version check.
     */
    private static RequestParams getRequestParams(String key, Object value) {
        return new RequestParams(key, value);
    }

    /**
     * Wraps a JSON string under "data", the same key the other methods set inline.
     */
    private static RequestParams getRequestParams(String json) {
        return new RequestParams("data", json);
    }

}
