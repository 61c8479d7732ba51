/*
 * Shows the signed-in guide's profile from the shared UserInfo in MyApplication.myapp and lets
 * most fields be edited through dialogs. onCreateView binds the views, onViewCreated attaches
 * click handlers and fills in the text, and onClick sends each view id to its editor. Each editor
 * sends a new UserInfo holding only the changed field through netChangeAllDo. Only after a reply
 * that is not "net_err" does it copy the value into the shared UserInfo and its TextView and save
 * the user to file. The avatar goes from PicLibActivity (request 33) through a crop to
 * NetTools.upHead, and onDestroyView writes the name, head URL and mobile into the database.
 */
package com.alnovia.yzx.frgms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnovia.yzx.MyApplication;
import com.alnovia.yzx.PicLibActivity;
import com.alnovia.yzx.R;
import com.alnovia.yzx.db.DBmanager;
import com.alnovia.yzx.entity.NameUrl;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.net.NetTools;
import com.alnovia.yzx.tools.CityData;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.StrTools;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;
import com.alnovia.yzx.widget.MyDatePickerDialog;

import java.io.File;
import java.text.SimpleDateFormat;

import com.alnovia.yzx.widget.RoundedImageView;

/**
 * 导游信息界面
 */
@SuppressLint("SimpleDateFormat")
public class GuideInfoFragment extends Fragment implements View.OnClickListener {

    private RoundedImageView headIv;
    /**
     * Filled once in onViewCreated and later rewritten only by the success callbacks of the
     * editors below.
     */
    private TextView nameTv, sigTv, genderTv, ageTv, mobileTv, jiguanTv, registDateTv, selfTv, languageTv, supportProvinceTv, guideAgeTv;
    private View headLL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent drops the layout params of the XML root, which is why
        // MATCH_PARENT params are set on rootView explicitly before it is returned.
        View rootView = inflater.inflate(R.layout.guide_info, null);

        rootView.findViewById(R.id.back).setOnClickListener(this);

        headIv = (RoundedImageView) rootView.findViewById(R.id.head);
        // Alpha 102 of 255 gives a black border at about 40% opacity.
        headIv.setBorderColor(Color.argb(102, 0, 0, 0));
        headIv.setBorderWidth(2);

        nameTv = (TextView) rootView.findViewById(R.id.name);
        sigTv = (TextView) rootView.findViewById(R.id.sig);
        genderTv = (TextView) rootView.findViewById(R.id.gender);
        ageTv = (TextView) rootView.findViewById(R.id.age);
        mobileTv = (TextView) rootView.findViewById(R.id.mobile);
        jiguanTv = (TextView) rootView.findViewById(R.id.jiguan);
        registDateTv = (TextView) rootView.findViewById(R.id.regist_date);
        selfTv = (TextView) rootView.findViewById(R.id.self_info);
        languageTv = (TextView) rootView.findViewById(R.id.language);
        supportProvinceTv = (TextView) rootView.findViewById(R.id.support_province);
        guideAgeTv = (TextView) rootView.findViewById(R.id.guide_age);

        headLL = rootView.findViewById(R.id.ll_head);

        rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mobileTv and registDateTv get no listener, so the mobile number and the registration
        // date are display-only.
        headIv.setOnClickListener(this);
        ageTv.setOnClickListener(this);
        nameTv.setOnClickListener(this);
        sigTv.setOnClickListener(this);
        genderTv.setOnClickListener(this);
        jiguanTv.setOnClickListener(this);
        selfTv.setOnClickListener(this);
        languageTv.setOnClickListener(this);
        supportProvinceTv.setOnClickListener(this);
        guideAgeTv.setOnClickListener(this);
        headLL.setOnClickListener(this);

        // getUserInfo() is dereferenced straight away, so a signed-in user must already be loaded
        // before this fragment's view is created.
        UserInfo ui = MyApplication.myapp.getUserInfo();
        mobileTv.setText(ui.getMobile());
        FileTools.setImagePhoto(headIv, ui.getHeadUrl());
        nameTv.setText(ui.getNickName());

        // An empty signature shows the placeholder "未填写" instead of leaving the field blank.
        if (StrTools.isEmptyStr(ui.getSignature()))
            sigTv.setText("未填写");
        else
            sigTv.setText(ui.getSignature());

        // Any gender value other than "w", including null, is shown as 男; setGender only ever
        // writes "m" or "w".
        genderTv.setText("w".equals(ui.getGender()) ? "女" : "男");
        String birth = ui.getBirth();
        // With no birth timestamp the age view keeps its text from the layout.
        if (!StrTools.isEmptyStr(birth))
            ageTv.setText(Tools.timestamp_2_age(birth) + "岁");

        if (!StrTools.isEmptyStr(ui.getHomeCity())) {
            jiguanTv.setText(ui.getHomeCity());
        }

        // Two-digit year pattern; getRegistDate() must be a decimal millisecond timestamp, because
        // Long.parseLong throws on null or non-numeric text and that would abort this method.
        SimpleDateFormat ff = new SimpleDateFormat("yy年MM月dd日");
        String registDate = ff.format(Long.parseLong(ui.getRegistDate()));
        registDateTv.setText("注册于 : " + registDate);

        if (!StrTools.isEmptyStr(ui.getSelfIntroduction()))
            selfTv.setText(ui.getSelfIntroduction());

        // The trim removes the trailing separator spaces that setSupportLanguage leaves in the
        // shared UserInfo.
        if (!StrTools.isEmptyStr(ui.getSupportLanguage()))
            languageTv.setText(ui.getSupportLanguage().trim());

        if (!StrTools.isEmptyStr(ui.getSupportProvince()))
            supportProvinceTv.setText(ui.getSupportProvince());

        if (!StrTools.isEmptyStr(ui.getGuideAge())) {
            guideAgeTv.setText(ui.getGuideAge() + " 年");
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getActivity().finish();
                break;
            case R.id.name:
                setName();
                break;
            // Tapping the avatar calls onClick again with headLL, so both views open the picture
            // picker through the ll_head branch.
            case R.id.head:
                onClick(headLL);
                break;
            case R.id.gender:
                setGender();
                break;
            case R.id.age:
                setAge();
                break;
            case R.id.ll_head:
                Intent intent = new Intent(getActivity(), PicLibActivity.class);
                // Request code 33 must match the check at the top of onActivityResult.
                startActivityForResult(intent, 33);
                break;

            case R.id.jiguan:
                setHome();
                break;
            case R.id.support_province:
                setSupportProvince();
                break;
            case R.id.guide_age:
                setGuideAge();
                break;
            case R.id.language:
                setSupportLanguage();
                break;
            case R.id.sig:
                setSig();
                break;
            case R.id.self_info:
                setSelf();
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; the picked path is read from the static
        // PicLibActivity.resultList, and only its first entry is passed to Tools.goCut together
        // with this fragment.
        if (requestCode == 33 && !Tools.isEmptyList(PicLibActivity.resultList)) {
            Tools.goCut(new File(PicLibActivity.resultList.get(0)), this);
        } else if (requestCode == Tools.CAMERA_CUT) {
            // The crop result is read from Tools.photoTemp. If that file does not exist, the
            // result is ignored without any message.
            if (Tools.photoTemp.exists()) {
                // The cropped file is decoded synchronously on the calling thread with RGB_565,
                // which uses 2 bytes per pixel instead of 4 for ARGB_8888.
                Bitmap b = ImageLoader.getInstance().loadImageSync("file://" + Tools.photoTemp.getAbsolutePath(), FileTools.getDio(0, 0, Bitmap.Config.RGB_565, false, false));
                if (b != null) {
                    String b64 = Tools.bitmapToBase64Str_compress(b);
                    UITools.showWaitDialog(getActivity());
                    // The wait dialog is shown before the upload so that it covers the request
                    // while the Base64 image is sent.
                    NetTools.upHead(b64, new ObjectRunnable() {
                        @Override
                        public void run(Object obj) {
                            // Any reply other than "net_err" is taken as the new head URL: it is
                            // shown, stored in the shared user and then saved to file.
                            String result = obj.toString();
                            if (result.equals("net_err")) {
                                Tools.showToast("网络异常,请稍后重试");
                            } else {
                                FileTools.setImagePhoto(headIv, result);
                                MyApplication.myapp.getUserInfo().setHeadUrl(result);
                                FileTools.saveUser(MyApplication.myapp.getUserInfo());
                                Tools.showToast("上传头像成功");
                            }
                        }
                    });
                } else {
                    Tools.showToast("图片没有找到,请重试");
                }
            }
        }
    }


    /**
     * u carries only the field being changed. The shared UserInfo is updated only inside success,
     * which runs before saveUser so that the saved file already holds the new value. On "net_err"
     * neither the UI nor the shared user changes.
     */
    private void netChangeAllDo(UserInfo u, final Runnable success) {
        UITools.showWaitDialog(getActivity());
        NetTools.update(new ObjectRunnable() {

            @Override
            public void run(Object obj) {
                // obj is converted with toString(), so the callback result must be non-null.
                if (obj.toString().equals("net_err")) {
                    Tools.showToast("网络异常,请稍后重试");
                } else {
                    success.run();
                    FileTools.saveUser(MyApplication.myapp.getUserInfo());
                    Tools.showToast("更新成功");
                }
            }
        }, u);
    }


    private void setAge() {
        Time t = new Time();
        t.setToNow(); // 取得系统时间。

        // Time.month is zero-based, so the +1 hands the dialog a one-based month; for example June
        // is 5 in Time and is passed as 6.
        new MyDatePickerDialog(getActivity(), t.year, t.month + 1, t.monthDay, new MyDatePickerDialog.onDataSelectedListener() {

            @Override
            public void onSelected(int year, int month, int day) {
                try {
                    final long time = Tools.ymd_2_timestamp(year, month, day);
                    final String str_timestamp = String.valueOf(time);
                    long now = System.currentTimeMillis();
                    // A result of -1 is rejected, and so is any date that is not before now, so
                    // only past birth dates are sent.
                    if (time < now && time != -1) {
                        UserInfo u = new UserInfo();
                        u.setBirth(str_timestamp);
                        netChangeAllDo(u, new Runnable() {


                            @Override
                            public void run() {
                                MyApplication.myapp.getUserInfo().setBirth(str_timestamp);
                                ageTv.setText(Tools.timestamp_2_age(str_timestamp) + "岁");
                            }

                        });
                    } else {
                        Tools.showToast("请选择正确的日期");
                    }
                } catch (Exception e) {
                    Tools.showToast("未知错误,请重试");
                }
            }
        }).show();
    }


    private void setName() {
        UITools.showEditDialog(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                // showEditDialog delivers an Object[] of {entered text, AlertDialog}; the dialog
                // is dismissed only in the success callback, so after an invalid name or a network
                // error it stays open for another try.
                Object oo[] = (Object[]) obj;
                final String name = oo[0].toString();
                final AlertDialog ad = (AlertDialog) oo[1];
                // When checkNickName returns false, nothing further happens here and the dialog
                // remains open.
                if (StrTools.checkNickName(name)) {
                    UserInfo u = new UserInfo();
                    u.setNickName(name);
                    netChangeAllDo(u, new Runnable() {

                        @Override
                        public void run() {
                            MyApplication.myapp.getUserInfo().setNickName(name);
                            nameTv.setText(name);
                            ad.dismiss();
                        }
                    });
                }
            }
        }, getActivity(), MyApplication.myapp.getUserInfo().getNickName(), "输入您的姓名", "修改姓名");
    }

    private void setSig() {
        UITools.showEditDialog(new ObjectRunnable() {

            @Override
            public void run(Object obj) {
                Object oo[] = (Object[]) obj;
                final String txt = oo[0].toString();
                final AlertDialog ad = (AlertDialog) oo[1];

                // The length counts UTF-16 chars, so a 51-char signature is refused with a toast
                // and the dialog stays open.
                if (txt.length() > 50) {
                    Tools.showToast("输入的内容不能超过50个字");
                } else {
                    // Every ASCII double quote becomes U+201C, so an input of say "hi" is stored
                    // as say “hi“; the same converted text goes to the server, the shared user and
                    // the view.
                    final String txt2 = txt.replaceAll("\"", "\u201c");
                    UserInfo u = new UserInfo();
                    u.setSignature(txt2);
                    netChangeAllDo(u, new Runnable() {

                        @Override
                        public void run() {
                            MyApplication.myapp.getUserInfo().setSignature(txt2);
                            sigTv.setText(txt2);
                            ad.dismiss();
                        }
                    });
                }
            }
        }, getActivity(), MyApplication.myapp.getUserInfo().getSignature(), "输入您喜欢的个性签名", "个性签名");
    }


    private void setGender() {
        // Index 0 maps to "m" and index 1 to "w"; ss is captured so that the success callback can
        // show the label that was picked.
        final String[] ss = {"男", "女"};
        new AlertDialog.Builder(getActivity()).setItems(ss, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, final int which) {
                String s;
                if (which == 0) {
                    s = "m";
                } else {
                    s = "w";
                }
                UserInfo u = new UserInfo();
                u.setGender(s);
                final String gender = s;
                netChangeAllDo(u, new Runnable() {
                    @Override
                    public void run() {
                        MyApplication.myapp.getUserInfo().setGender(gender);
                        genderTv.setText(ss[which]);
                    }
                });
            }
        }).show();
    }


    private void setHome() {
        UITools.showSelectProvinceCityDialogFull(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                // The dialog result is {province, city}, joined with one space into a single
                // home-city string.
                String[] pc = (String[]) obj;
                final String province = pc[0];
                final String city = pc[1];
                final UserInfo u = new UserInfo();
                u.setHomeCity(province + " " + city);
                netChangeAllDo(u, new Runnable() {
                    @Override
                    public void run() {
                        // Reads the value back from u, so the shared user and the view get exactly
                        // the string that was sent.
                        MyApplication.myapp.getUserInfo().setHomeCity(u.getHomeCity());
                        jiguanTv.setText(u.getHomeCity());
                    }
                });
            }
        }, getActivity());
    }


    private void setSelf() {
        UITools.showEditDialog(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                Object oo[] = (Object[]) obj;
                final String txt = oo[0].toString();
                final AlertDialog ad = (AlertDialog) oo[1];
                // Same flow as setSig but with a 300-char limit; quotes are converted in the same
                // way.
                if (txt.length() > 300) {
                    Tools.showToast("输入的内容长度不能超过300");
                } else {
                    final String txt2 = txt.replaceAll("\"", "\u201c");
                    UserInfo u = new UserInfo();
                    u.setSelfIntroduction(txt2);
                    netChangeAllDo(u, new Runnable() {
                        @Override
                        public void run() {
                            MyApplication.myapp.getUserInfo().setSelfIntroduction(txt2);
                            selfTv.setText(txt2);
                            ad.dismiss();
                        }
                    });
                }
            }
        }, getActivity(), MyApplication.myapp.getUserInfo().getSelfIntroduction(), "简单介绍一下自己,300字以内", "自我介绍");
    }


    private void setSupportLanguage() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle("支持语言");
        final String[] ls = {"英语", "汉语"};
        // bs starts all false, so the dialog opens with nothing ticked whatever the current
        // languages are, and the listener keeps bs in step with each checkbox.
        final boolean[] bs = new boolean[2];
        b.setMultiChoiceItems(ls, bs, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                bs[which] = isChecked;
            }
        });


        b.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The OK button does nothing but show a toast while no language is ticked.
                boolean isAllFalse = true;
                for (boolean c : bs) {
                    if (c)
                        isAllFalse = false;
                }
                if (isAllFalse) {
                    Tools.showToast("选择语言");
                    return;
                } else {
                    final StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < bs.length; i++) {
                        if (bs[i]) {
                            // Each chosen name is followed by two spaces, e.g. both ticked gives
                            // "英语  汉语  ". The request gets the trimmed "英语  汉语", while the shared
                            // user gets the untrimmed text, which the display trims.
                            sb.append(ls[i] + "  ");
                        }
                    }
                    UserInfo ui = new UserInfo();
                    ui.setSupportLanguage(sb.toString().trim());
                    netChangeAllDo(ui, new Runnable() {

                        @Override
                        public void run() {
                            MyApplication.myapp.getUserInfo().setSupportLanguage(sb.toString());
                            languageTv.setText(sb.toString().trim());
                        }
                    });
                }

                dialog.dismiss();
            }
        });

        b.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        b.create().show();
    }


    private void setSupportProvince() {
        // getProvinces() is called again for each use, so its order must stay the same between
        // building the items and get(which) in the click handler.
        new AlertDialog.Builder(getActivity()).setTitle("服务省份").setItems(CityData.getProvinces().toArray(new String[CityData.getProvinces().size()]), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final UserInfo u = new UserInfo();
                u.setSupportProvince(CityData.getProvinces().get(which));
                netChangeAllDo(u, new Runnable() {
                    @Override
                    public void run() {
                        MyApplication.myapp.getUserInfo().setSupportProvince(u.getSupportProvince());
                        supportProvinceTv.setText(u.getSupportProvince());
                    }
                });
            }
        }).create().show();
    }


    private void setGuideAge() {
        UITools.showEditDialog(new ObjectRunnable() {
            @Override
            public void run(Object obj) {
                Object[] oo = (Object[]) obj;
                // Empty or non-numeric text makes parseInt throw a NumberFormatException whose
                // message does not start with "请", so the generic "请输入正确的数字" toast is shown. For
                // 51 the range check throws its own "请…" message, and that message is shown
                // instead.
                String txt = oo[0].toString();
                final AlertDialog ad = (AlertDialog) oo[1];
                try {
                    int d = Integer.parseInt(txt);
                    if (d >= 0 && d <= 50) {
                        UserInfo ui = new UserInfo();
                        final String ga = String.valueOf(d);
                        ui.setGuideAge(ga);
                        netChangeAllDo(ui, new Runnable() {
                            @Override
                            public void run() {
                                // The edit dialog closes only after the server has accepted the
                                // value.
                                ad.dismiss();
                                MyApplication.myapp.getUserInfo().setGuideAge(ga);
                                guideAgeTv.setText(ga + " 年");
                            }
                        });
                    } else {
                        throw new Exception("请输入正确的年限");
                    }
                } catch (Exception e) {
                    if (e.getMessage() != null && e.getMessage().startsWith("请")) {
                        Tools.showToast(e.getMessage());
                    } else {
                        Tools.showToast("请输入正确的数字");
                    }
                }
            }
        }, getActivity(), null, "输入导游年限,数字", "导游年限");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs each time the view is torn down, so the database copy reflects any name or avatar
        // changes made on this screen.
        syncToDB();
    }

    /**
     * Copies the mobile, nickname and head URL into a NameUrl stamped with the current time in
     * milliseconds and hands it to DBmanager.saveOrUpdate. Nothing is written when no user is
     * loaded.
     */
    private void syncToDB() {
        UserInfo user = MyApplication.myapp.getUserInfo();
        if (user != null) {
            NameUrl nu = new NameUrl();
            nu.setMobile(user.getMobile());
            nu.setName(user.getNickName());
            nu.setUrl(user.getHeadUrl());
            nu.setSaveTime(System.currentTimeMillis());
            DBmanager.getInstance().saveOrUpdate(nu);
        }
    }
}
