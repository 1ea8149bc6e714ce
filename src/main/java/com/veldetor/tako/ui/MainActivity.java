/*
 * Shows the square screen: three user lists (latest, hottest, nearby) share one layout, and only
 * the list matching currentUserType is visible. A tab click or a pull-down on the visible list
 * calls getMainListFromServer. That method fetches the tab's users through
 * ConnectionNetWorkAsyncTask and, in publishResult, fills that tab's MainAdapter from a JSON
 * array. The static refreshState flag is shared by onTouch, onClick and the fetch callbacks: it
 * marks a pull refresh in flight, forces a reload and blocks tab switches until the answer
 * arrives. The activity also starts the location service on create and stops it on destroy.
 */
package com.veldetor.tako.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.adapter.MainAdapter;
import com.veldetor.tako.entity.User;
import com.veldetor.tako.entity.UserInfo;
import com.veldetor.tako.interfaces.AsyncTaskInterface;
import com.veldetor.tako.service.TLService;
import com.veldetor.tako.util.AppUtil;
import com.veldetor.tako.util.ConnectionNetWorkAsyncTask;
import com.veldetor.tako.util.ImageFetcher;
import com.veldetor.tako.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends FragmentActivity implements View.OnClickListener,
		AbsListView.OnScrollListener, View.OnTouchListener {
	/**
	 * Holds one of the three tab view ids from ids; it picks the URL, the visible list and the
	 * pressed tab background, and initView starts it on the latest tab.
	 */
	private long currentUserType; // 当前用户所属类型;
	private boolean currentScrollState; // 判断ListView滑动状态
	/**
	 * Shared by all three lists, so it holds the first visible position of whichever list last
	 * scrolled; onTouch allows a pull refresh only when it is 0, that is, when the header row is
	 * at the top.
	 */
	private int firstItem; // listview第一个可见项
	private int currentItem = 0; // 中间标题当前状态(最热、新人、附近)
	private TopBar topbar; // 顶部导航条
	private BottomBar bottomBar; // 底部导航条
	private RelativeLayout rlListHeader; // ListHeader
	private ImageView ivHeaderIcon; // ListHeader
	private ListView lvShow_latest; // 用户列表
	private ListView lvShow_hottest; // 用户列表
	private ListView lvShow_near; // 用户列表
	private TextView tvEmpty;
	private TextView tvLatest, tvHot, tvNear;
	private MainAdapter adapter_latest; // 最新用户数据源
	private MainAdapter adapter_hottest; // 最热用户数据源
	private MainAdapter adapter_near; // 附近用户数据源
	private ProgressDialog mProgressDialog;
	private ImageFetcher mImageFetcher; // 图片内存、磁盘缓存处理
	private SharedPreferences sp; // 存放用户信息
	private Animation animation; // 动画
	private Intent lbsService;
	/**
	 * Static, so it outlives this instance; it is set by onTouch and cleared only in
	 * publishResult.
	 */
	private static boolean refreshState = false; // 刷新正在运行标志，true为已有刷新事件正在运行
	/**
	 * Y positions in pixels of the last ACTION_DOWN and ACTION_UP; their difference is the pull
	 * distance onTouch compares with 50.
	 */
	private float perPositionY;
	private float aftPositionY;
	private View listHeader; // 列表头部布局
	/**
	 * Tab view ids in display order; setListHeader walks them to give the pressed background to
	 * the one matching currentUserType.
	 */
	private static int[] ids = { R.id.tv_main_latest, R.id.tv_main_hot,
			R.id.tv_main_near };

	/**
	 * 初始化顶部bar
	 */
	private void initTopBar() {
		topbar = new TopBar(this, R.id.topbar_main);
		topbar.setLeftButton(R.drawable.topbar_search_bg);
		topbar.setSplit(); // 分割线
		topbar.setTitle(R.string.str_square); // 广场
	}

	private void initBottomBar() {
		bottomBar = new BottomBar(this, R.id.lt_main_bottom);
		bottomBar.setSelected(BottomBar.square);
		bottomBar.setOnClickListener(BottomBar.personal);
		bottomBar.setOnClickListener(BottomBar.more);
	}

	/**
	 * 初始化对象
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		Config.setMetrics(this);
		mImageFetcher = AppUtil.createImageFetcher(this,
				Config.main_item_img_size);
		sp = getSharedPreferences("save_user_info", MODE_PRIVATE);
		// All three adapters start with no data and share one ImageFetcher, so the image memory
		// and disk cache is common to the tabs.
		adapter_latest = new MainAdapter(this, null);
		adapter_hottest = new MainAdapter(this, null);
		adapter_near = new MainAdapter(this, null);
		adapter_latest.setImageFetcher(mImageFetcher);
		adapter_hottest.setImageFetcher(mImageFetcher);
		adapter_near.setImageFetcher(mImageFetcher);
		lbsService = new Intent();
		lbsService.setClass(this, TLService.class);
		// Runs until onDestroy stops it with this same Intent.
		startService(lbsService); // 启动lbs定位服务
		initView();
		initTopBar();
		initBottomBar();
		adapter_latest.setItemHeight(Config.main_item_height);
		adapter_hottest.setItemHeight(Config.main_item_height);
		adapter_near.setItemHeight(Config.main_item_height);
		adapter_latest.setItemWidth(Config.widthPixels);
		adapter_hottest.setItemWidth(Config.widthPixels);
		adapter_near.setItemWidth(Config.widthPixels);
		// User info is loaded before the first fetch, which targets the latest tab because
		// initView set currentUserType to it.
		UserInfo.loadUserInfo(sp); // 加载用户信息
		getMainListFromServer();
	}

	/**
	 * 初始化ListHeader
	 */
	private void initListHeader() {
		// A single header view, holding the refresh icon, is built once and added to each of the
		// three lists.
		listHeader = View.inflate(this, R.layout.listview_header, null);
		rlListHeader = (RelativeLayout) listHeader
				.findViewById(R.id.rl_list_wrap);
		ivHeaderIcon = (ImageView) listHeader.findViewById(R.id.iv_list_header);
		ivHeaderIcon.setAnimation(animation);
	}

	/**
	 * 初始化界面View
	 */
	private void initView() {
		initMiddleTab();
		tvEmpty = (TextView) findViewById(R.id.tv_main_empty);
		lvShow_latest = (ListView) findViewById(R.id.lv_main_list_latest);
		lvShow_hottest = (ListView) findViewById(R.id.lv_main_list_hottest);
		lvShow_near = (ListView) findViewById(R.id.lv_main_list_near);
		currentUserType = R.id.tv_main_latest; // 第一次是最新
		animation = AnimationUtils.loadAnimation(this, R.anim.refresh);
		animation.setRepeatMode(Animation.RESTART);
		initListHeader();
		// getMainListFromServer treats a list without an adapter as not loaded, so clearing all
		// three here makes every tab fetch on its first showing.
		lvShow_latest.setAdapter(null);
		lvShow_near.setAdapter(null);
		lvShow_hottest.setAdapter(null);
		lvShow_latest.setEmptyView(tvEmpty);
		lvShow_hottest.setEmptyView(tvEmpty);
		lvShow_near.setEmptyView(tvEmpty);
		lvShow_latest.addHeaderView(listHeader);
		lvShow_hottest.addHeaderView(listHeader);
		lvShow_near.addHeaderView(listHeader);
		// publishResult hides it again once the fetch answers.
		rlListHeader.setVisibility(View.VISIBLE); // 初始刷新
		setListHeader();
		// Tab clicks go to onClick; all three lists send scroll and touch events to this activity,
		// which does not tell them apart.
		tvLatest.setOnClickListener(this);
		tvHot.setOnClickListener(this);
		tvNear.setOnClickListener(this);
		lvShow_latest.setOnScrollListener(this);
		lvShow_hottest.setOnScrollListener(this);
		lvShow_near.setOnScrollListener(this);
		lvShow_latest.setOnTouchListener(this);
		lvShow_hottest.setOnTouchListener(this);
		lvShow_near.setOnTouchListener(this);
	}

	/**
	 * 初始化中间标题条
	 */
	private void initMiddleTab() {
		tvLatest = (TextView) findViewById(R.id.tv_main_latest);
		tvHot = (TextView) findViewById(R.id.tv_main_hot);
		tvNear = (TextView) findViewById(R.id.tv_main_near);
		AppUtil.setViewSize(tvLatest, Config.main_tab_width,
				Config.main_tab_height);
		AppUtil.setViewSize(tvHot, Config.main_tab_width,
				Config.main_tab_height);
		AppUtil.setViewSize(tvNear, Config.main_tab_width,
				Config.main_tab_height);
	}

	/**
	 * 监听器控制
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_topbar_left: // 搜索功能
			AppUtil.gotoActivity(this, SearchActivity.class);
			return;
		case R.id.lt_bottom_personal:
			gotoPersonalActivity();
			return;
		case R.id.lt_bottom_more:
			gotoMoreActivity();
			return;
		case R.id.tv_main_latest:
		case R.id.tv_main_hot:
		case R.id.tv_main_near:
			// 正在请求数据时锁定用户点击
			if (!refreshState)
				if (currentUserType != v.getId()) {
					// Clicking the tab already selected does nothing; a new tab becomes current,
					// its list is shown, and it is fetched only if it has no adapter yet.
					currentUserType = v.getId();
					getMainListFromServer();
					setListHeader();
				}
			break;
		default:
			break;
		}
	}

	/**
	 * 转向设置页面
	 */
	private void gotoMoreActivity() {
		bottomBar.setSelected(BottomBar.more); // 高亮更多按钮
		AppUtil.gotoActivity(this, MoreActivity.class);
	}

	/**
	 * 转向个人页面,如果已登录;否则转向登录页面
	 */
	private void gotoPersonalActivity() {
		// A missing current User object or a stored id of "0" counts as logged out and opens
		// login; the personal item is highlighted only when the personal screen is actually
		// opened.
		if (User.CURRENT_USER == null
				|| "0".equals(UserInfo.USER_ID)) {
			AppUtil.gotoActivity(this, LoginActivity.class);
		} else {
			bottomBar.setSelected(BottomBar.personal); // 高亮个人文件夹按钮
			AppUtil.gotoActivity(this, PersonalActivity.class);
		}
	}

	/**
	 * 设置首页标题栏状态
	 */
	private void setListHeader() {
		for (int id : ids) {
			// With currentUserType equal to R.id.tv_main_hot, the hot tab gets
			// list_type_pressed_bg and the latest and near tabs get list_type_bg.
			setBg((TextView) findViewById(id), currentUserType == id);
		}
	}

	/**
	 * 设置列表头部背景
	 * 
	 * @param v
	 *            View对象
	 * @param isSelected
	 *            是否选中状态
	 */
	private void setBg(TextView v, boolean isSelected) {
		v.setBackgroundResource(isSelected ? R.drawable.list_type_pressed_bg
				: R.drawable.list_type_bg);
	}

	/**
	 * 销毁
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the location service started in onCreate. Clearing animation makes a fetch
		// callback that arrives later skip its animation calls, which all check for null.
		stopService(lbsService);
		animation = null;
	}

	/**
	 * 获取服务器接口URl
	 * 
	 * @return 获取ListView数据源的服务器URl接口
	 */
	private String getUserListUrl() {
		// Maps the tab id to its Config URL; any other value yields null, though currentUserType
		// is only ever set to one of the three tab ids.
		return currentUserType == R.id.tv_main_latest ? Config
				.getLatestUsersUrl() : currentUserType == R.id.tv_main_hot ? Config
				.getHottestUsersUrl()
				: currentUserType == R.id.tv_main_near ? Config
						.getNearestUsersUrl() : null;
	}

	/**
	 * 根据选中的图标,设置显示列表
	 */
	private void setListViewVisible() {
		// After this, one of the three lists is VISIBLE and the other two GONE; nothing changes if
		// currentUserType matches no tab.
		if (currentUserType == R.id.tv_main_latest) {
			lvShow_latest.setVisibility(View.VISIBLE);
			lvShow_near.setVisibility(View.GONE);
			lvShow_hottest.setVisibility(View.GONE);
		} else if (currentUserType == R.id.tv_main_hot) {
			lvShow_latest.setVisibility(View.GONE);
			lvShow_near.setVisibility(View.GONE);
			lvShow_hottest.setVisibility(View.VISIBLE);
		} else if (currentUserType == R.id.tv_main_near) {
			lvShow_latest.setVisibility(View.GONE);
			lvShow_near.setVisibility(View.VISIBLE);
			lvShow_hottest.setVisibility(View.GONE);
		}
	}

	/**
	 * 根据条件设置ListViewAdpter为空
	 */
	private void setListAdapterNull() {
		// Only the current tab's list is cleared, which makes that tab fetch again the next time
		// it is shown.
		if (currentUserType == R.id.tv_main_latest) {
			lvShow_latest.setAdapter(null);
		} else if (currentUserType == R.id.tv_main_hot) {
			lvShow_hottest.setAdapter(null);
		} else if (currentUserType == R.id.tv_main_near) {
			lvShow_near.setAdapter(null);
		}
	}

	/**
	 * 从服务器获取当前类型的用户列表
	 */
	private void getMainListFromServer() {
		// The list is shown before any fetch, so a tab that is already loaded appears at once from
		// its existing adapter.
		setListViewVisible();
		boolean isNeedRefresh = false;
		if (refreshState) // 如果正在刷新,则重新请求
			isNeedRefresh = true;
		else if (currentUserType == R.id.tv_main_latest) // 如果当前为最新
			isNeedRefresh = lvShow_latest.getAdapter() == null;
		else if (currentUserType == R.id.tv_main_hot) // 如果当前为最热
			isNeedRefresh = lvShow_hottest.getAdapter() == null;
		else if (currentUserType == R.id.tv_main_near)// 如果当前为附近
			isNeedRefresh = lvShow_near.getAdapter() == null;
		else
			isNeedRefresh = true;
		// A tab whose list has no adapter has never loaded, its last result was empty, or it was
		// left while loading. Only those tabs, or a pull refresh, hit the network; switching back
		// to a loaded tab reuses its adapter.
		if (isNeedRefresh) {
			Logger.i("正在请求网络");
			// Captured so the answer can be checked against the tab that asked for it; the tab can
			// change while the request runs, because tab clicks are blocked only during a pull
			// refresh.
			final long requestedType = currentUserType;
			new ConnectionNetWorkAsyncTask(new AsyncTaskInterface() {
				@Override
				public void beforeExecute() {
					// The modal dialog appears only for a tab load, not for a pull refresh, and
					// only if none is open; a pull refresh shows just the spinning header.
					if (!refreshState && mProgressDialog == null) {
						mProgressDialog = new ProgressDialog(MainActivity.this);
						mProgressDialog.setCancelable(true);
						mProgressDialog.setTitle("请等待");
						mProgressDialog
								.setIcon(android.R.drawable.ic_dialog_info);
						mProgressDialog.setMessage("正在获取信息");
						mProgressDialog.show();
					}
					rlListHeader.setVisibility(View.VISIBLE);
					if (animation != null) {
						Logger.i("开始动画");
						animation.reset();
						animation.start();
						ivHeaderIcon.startAnimation(animation);
					}
				}

				@Override
				public void publishResult(Object result) {
					// The users of a tab that was left while they loaded are dropped; that tab
					// loads again when it is next shown.
					refreshState = false; // 更新刷新执行状态
					if (animation != null)
						animation.cancel();
					rlListHeader.setVisibility(View.GONE);
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					if (requestedType != currentUserType) {
						return;
					}
					// An empty answer clears the tab's adapter, so the empty view shows and the
					// tab loads again when next shown.
					if (AppUtil.isEmpty((String) result)) {
						setListAdapterNull();
					} else {
						try {
							// Parsing comes first: on a JSONException setListAdapterNull is not
							// reached, so the tab keeps whatever adapter it had.
							JSONArray ja = new JSONArray((String) result);
							setListAdapterNull();
							// Only the branch matching currentUserType runs; the other two checks
							// fail.
							if (currentUserType == R.id.tv_main_near) {
								adapter_near.setArray(ja);
								lvShow_near.setAdapter(adapter_near);
							}
							if (currentUserType == R.id.tv_main_hot) {
								adapter_hottest.setArray(ja);
								lvShow_hottest.setAdapter(adapter_hottest);
							}
							if (currentUserType == R.id.tv_main_latest) {
								adapter_latest.setArray(ja);
								lvShow_latest.setAdapter(adapter_latest);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}).execute(getUserListUrl(), "get");
		}
	}

	/**
	 * resume 时状态为广场
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// On return from another screen the square item is highlighted again, undoing the
		// selection made by gotoMoreActivity or gotoPersonalActivity.
		bottomBar.setSelected(BottomBar.square);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) { // listview惯性滑动
			currentScrollState = true;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		firstItem = firstVisibleItem;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) { // 手指触发
			// Start of a gesture on any list; the Y is kept for the pull check at ACTION_UP.
			perPositionY = event.getY();
		}
		if (MotionEvent.ACTION_UP == event.getAction()) { // 手指离开
			if (!refreshState) {
				aftPositionY = event.getY();
				// A downward drag over 50 pixels with the list at its top starts a pull refresh: a
				// down at y 100 and an up at y 160 give 60 > 50 and reload when firstItem is 0,
				// while an up at y 140 gives 40 and does nothing.
				if (aftPositionY - perPositionY > 50 && firstItem == 0) { //50表示阈值
					refreshState = true; // 设置左右切换无效的标志
					// With refreshState set, getMainListFromServer always fetches, even when the
					// tab already has an adapter.
					getMainListFromServer();
				}
			}
		}
		// Returning false leaves the list's own scroll handling of the event intact.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the whole process, not just this activity. Other keys keep their usual handling.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			this.finish();
			System.exit(0);
		}
		return super.onKeyDown(keyCode, event);
	}
}
