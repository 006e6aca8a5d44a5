/*
 * Profile-details screen whose layout and text views are bound through xUtils annotations.
 */
package cn.net.calmerio.mcip.android.activity;

import android.os.Bundle;
import android.widget.TextView;

import cn.net.calmerio.mcip.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_personal_data)
public class PersonalDataActivity extends BaseActivity {
    @ViewInject(R.id.textNickname)
    private TextView textNickName;
    @ViewInject(R.id.textSex)
    private TextView textSex;
    @ViewInject(R.id.textBirthday)
    private TextView textBirthDay;
    @ViewInject(R.id.textAddress)
    private TextView textAddr;
    @ViewInject(R.id.textIdcard)
    private TextView textIdcard;
    @ViewInject(R.id.textPhone)
    private TextView textPhone;
    @ViewInject(R.id.textEmail)
    private TextView textEmail;

    @ViewInject(R.id.textTitle)
    private TextView textTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * Only the title text is set here; the nickname, sex, birthday, address, ID card, phone and
     * email fields are not written anywhere in this class.
     */
    private void initView() {
        this.textTitle.setText("个人资料");
    }
}
