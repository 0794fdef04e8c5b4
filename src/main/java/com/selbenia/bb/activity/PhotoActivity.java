/*
 * Lets the user crop, flip, rotate, tone-curve filter and annotate one or more photos before they
 * go to a post or back to the index screen. A background thread fills photoList and the parallel
 * matrix, scale and filter-index lists. The main-thread handler then wires the buttons and opens
 * clip or mark mode. Each mode change or photo switch reloads the current bitmap on another
 * thread, and the handler redraws it for the active mode. Edited bitmaps go to temp files whose
 * paths replace each photo's path, and the save thread re-reads them, crops, filters and writes
 * drafts.
 */
package com.selbenia.bb.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.adapter.FilterAdapter;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import com.selbenia.bb.gpuimage.GPUImageFilterTools;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import com.selbenia.bb.model.Photo;
import com.selbenia.bb.service.DeleteTempFileService;
import com.selbenia.bb.utils.ActivityUtils;
import com.selbenia.bb.utils.FileUtils;
import com.selbenia.bb.utils.ImageUtils;
import com.selbenia.bb.utils.PhotoBitmapFactory;
import com.selbenia.bb.views.ClipPhotoImageView;
import com.selbenia.bb.views.HorizontalListView;

import java.io.File;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-photo edit state lives in lists indexed like photoList, and targetIndex selects which entry
 * every load, save and display step uses.
 */
public class PhotoActivity extends BaseActivity {

	/** 加载数据 */
	private static final int LOAD_PHOTO_DATA_FINISH = 1;
	/**
	 * Message codes sent from the worker threads; the handler dispatches on msg.what, so these
	 * values must stay distinct from each other.
	 */
	private static final int SAVE_POST_DATA_FINISH = 2;
	private static final int LOAD_SINGLE_PHOTO_FINISH = 3;

	/** 当前进行的操作 标识 */
	private static final int CURRENT_STATE_CLIP = 4;
	/**
	 * Operation states, direction codes and button choices use separate value ranges (4–6, 7–8,
	 * 9–11); currentOperateState decides which controls setAllButtonAvailable toggles and how
	 * LOAD_SINGLE_PHOTO_FINISH draws the photo.
	 */
	private static final int CURRENT_STATE_FILTER = 5;
	private static final int CURRENT_STATE_MARK = 6;

	/** 切换方式 */
	private static final int CHANGE_DIRECTION_LAST = 7;
	private static final int CHANGE_DIRECTION_NEXT = 8;

	/** 选择按键 */
	private static final int CHOOSE_CLIP = 9;
	private static final int CHOOSE_FILTER = 10;
	private static final int CHOOSE_MARK = 11;

	/** 子图片滤镜gpu处理文件 定义 */
	private static final int[] CHILD_FILTER = { R.raw.qinzi_1,
			R.raw.qinzi_2, R.raw.qinzi_3, R.raw.qinzi_4, R.raw.qinzi_5,
			R.raw.qinzi_6, R.raw.qinzi_7, R.raw.qinzi_8
			};

	/** 全局定义 */
	private Context context;// 上下文环境
	private TextView number;// 0/无
	private TextView remark;// 录入文字
	private GPUImageView photo;// 最终显示图片
	private ClipPhotoImageView target;// 选择框
	private Bitmap targetViewBitmap;// 当前选择图片
	private RelativeLayout clipLayout;// 裁剪功能界面
	private RelativeLayout dateLayout;// 日期备注界面
	/**
	 * Index into photoList and the parallel lists; changeCurrentPhoto wraps it at both ends, so it
	 * stays in 0..size-1 for a non-empty list.
	 */
	private int targetIndex;// 图片索引
	/**
	 * Holds one of the CURRENT_STATE values and is set only at the start of
	 * loadCurrentViewFunction.
	 */
	private int currentOperateState;// 当前在进行的操作：裁剪、滤镜、备注
	/**
	 * Starts true in onCreate and survives mode changes, so reentering clip mode restores the last
	 * grid visibility.
	 */
	private boolean isNineRectangleShowed;// 九宫格是否显示
	private HorizontalListView filterListView;// 滤镜列表
	private FilterAdapter filterAdapter;// 滤镜适配器
	private ProgressBar progressBar;// 加载进度
	private View nineRectangleGrid;// 九宫格
	private FrameLayout frame;
	private TextView last;// 上一张
	private TextView next;// 下一张
	private TextView date;// 添加日期
	private ImageView change;// 日期中的剪头
	private ImageView reverse;// 反转
	private ImageView rotate;// 旋转
	private ImageView cancel;// 取消按键
	private ImageView confirm;// 确认按键
	private LinearLayout clip;// 裁剪按键
	private ImageView clipImage;// 裁剪图片
	private TextView clipText;// 裁剪字体
	private LinearLayout filter;// 滤镜按键
	private ImageView filterImage;// 滤镜图片
	private TextView filterText;// 滤镜字体
	private LinearLayout mark;// 备注按键
	private ImageView markImage;// 备注图片
	private TextView markText;// 备注字体
	private ImageView showNineRectangleGrid;// 显示九宫格按键
	private int windowWidth;// 窗口宽度
	/**
	 * Matches the yyyy/MM/dd text that transferDate slices by character position and that is sent
	 * to the date picker and parsed back from it.
	 */
	private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");

	/** 图片集 */
	private List<Photo> photoList = new ArrayList<Photo>();// 图片列表
	/**
	 * Each entry is the crop matrix saved from the clip view; clip() divides its translation by
	 * the matching scale to get the crop offset.
	 */
	private List<Matrix> photoMatrixList = new ArrayList<Matrix>();// 图片矩阵列表
	private List<Float> photoScaleList = new ArrayList<Float>();// 图片缩放列表
	/**
	 * 0 means the plain filter; 1..8 select a curve file from CHILD_FILTER through
	 * getFilterInputStream.
	 */
	private List<Integer> photoFilterIndexList = new ArrayList<Integer>();// 滤镜索引列表
	/**
	 * Keyed by photo index; true means the photo's path already points at a temp copy, so
	 * LoadSinglePhoto reads it directly instead of resizing the original again.
	 */
	private Map<Integer, Boolean> photoLoadMap = new HashMap<Integer, Boolean>();// 图片是否已加载并存为临时文件

	/**
	 * Created on the activity's thread, so every message from the worker threads is handled on the
	 * main thread, where views may be touched.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == LOAD_PHOTO_DATA_FINISH) {

				/** 是否是编辑已经保存过的图片 */
				loadGlobalViewFunction();

				// Editing a saved photo opens straight into mark mode, where
				// loadCurrentViewFunction also hides the clip, filter and mark buttons.
				if (getIntent().getBooleanExtra("isEdit", false)) {

					// 加载备注界面
					loadCurrentViewFunction(CURRENT_STATE_MARK, true,
							CHOOSE_MARK);

				} else {

					loadCurrentViewFunction(CURRENT_STATE_CLIP, true,
							CHOOSE_CLIP);
				}

				// Closed once the first mode is set up; the first bitmap itself still loads on the
				// thread that loadCurrentViewFunction starts.
				closeProgressDialog();

			} else if (msg.what == SAVE_POST_DATA_FINISH) {

				closeProgressDialog();
				// Stays disabled after the save, so a second tap can't start another SavePost on
				// photos whose paths now point at drafts.
				confirm.setEnabled(false); // 防重复点击
				// The bitmap is dropped here because the activity either finishes or hands the
				// photos on by path.
				targetViewBitmap.recycle();
				targetViewBitmap = null;
				System.gc();

				// Coming from the index screen, the edited first photo and its original index go
				// back as the result with code 1; otherwise the whole list and the incoming baby
				// extra go to PostActivity.
				if (getIntent().getBooleanExtra("isEditFromIndex", false)) {

					// 编辑图片后，更新IndexActivity
					Intent intent = new Intent();
					intent.putExtra("photo", photoList.get(0));
					intent.putExtra("index",
							getIntent().getIntExtra("index", 0));
					PhotoActivity.this.setResult(1, intent);
					PhotoActivity.this.finish();

				} else {

					// 跳转到帖子发布
					Intent intent = new Intent(context, PostActivity.class);
					intent.putParcelableArrayListExtra("photoList",
							(ArrayList<? extends Parcelable>) photoList);
					intent.putExtra("baby", (Parcelable) getIntent().getParcelableExtra(
							"baby"));
					startActivity(intent);

				}

			} else if (msg.what == LOAD_SINGLE_PHOTO_FINISH) {

				try {

					// 获取当前筛选项
					int index = photoFilterIndexList.get(targetIndex);

					// The freshly loaded targetViewBitmap is drawn as a movable crop source in
					// clip mode, or as a cropped, filtered preview in filter and mark modes.
					switch (currentOperateState) {

					case CURRENT_STATE_CLIP:
						loadClipBitmap();
						break;
					case CURRENT_STATE_FILTER:
						loadFilterBitmap(index);
						break;
					case CURRENT_STATE_MARK:

						// A null or empty note shows the placeholder prompt instead.
						String markValue = photoList.get(targetIndex).getNote() != null
								&& !""
										.equals(photoList.get(targetIndex)
												.getNote()) 
								? photoList.get(targetIndex).getNote()
										: "添加备注······";

						remark.setText(markValue);

						// Unlike transferDate, which adds a prefix, this writes the bare date from
						// the photo's stored millisecond time.
						SimpleDateFormat dateFm = new SimpleDateFormat("yyyy年MM月dd日");
						String dateString = dateFm.format(new Date(photoList.get(targetIndex).getTime()));
						date.setText(dateString);
						
						System.out.println("markValue:" + markValue + ",dateString:" + dateString);
						
						loadFilterBitmap(index);

						break;

					}

					// One-based position for display; for example, targetIndex 1 of 3 photos shows
					// 2/3.
					number.setText((targetIndex + 1) + "/" + photoList.size());

					// Re-enables the controls that loadCurrentBitmap disabled before starting the
					// worker thread.
					setAllButtonAvailable(true);

					progressBar.setVisibility(View.GONE);

				} catch (OutOfMemoryError error) {

					// Decoding or filtering can run out of memory on large photos; in that case
					// only the toast is shown.
					Toast.makeText(context, "内存不足，请关闭一些应用程序后再试",
							Toast.LENGTH_SHORT).show();

				}


			}

		}

	};

	/** 方法具体实现 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		context = PhotoActivity.this;
		// The photo frame is made a square of this width, and the width also sets the starting
		// zoom in LoadPhotoData.
		windowWidth = App.getApp().getScreenWidth();
		targetIndex = 0;
		isNineRectangleShowed = true;
		filterAdapter = new FilterAdapter(context);

		initView();

		// Buttons stay off while LoadPhotoData fills the lists; the handler turns them back on
		// after the first photo is drawn.
		setAllButtonAvailable(false);
		showProgressDialog(new LoadPhotoData(), "图片处理中，请稍候");
		ActivityUtils.getInstance().pushOneActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does the same as the cancel button: it clears the shared bitmap cache, closes the
		// screen and deletes the photos' temp files on a separate thread.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PhotoBitmapFactory.popAll();
			finish();
			new DeleteTempFileService(photoList).start();
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 comes from the date button in mark mode; only result code 3 is read for a
		// new date in the birthday extra.
		if (requestCode == 1 && resultCode == 3) {

			String dateString = data.getStringExtra("birthday");
			// The label is updated before parsing, so a string that fails to parse changes the
			// label but leaves the photo's stored time as it was.
			transferDate(dateString);

			try {
				photoList.get(targetIndex).setTime(
						formatter.parse(dateString).getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

	}

	/** 自定义方法 */
	// 初始化界面
	private void initView() {

		// The frame is forced square at full screen width, matching the square that clip() cuts
		// out.
		frame = (FrameLayout) findViewById(R.id.frame);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frame.getLayoutParams();
		params.width = windowWidth;
		params.height = windowWidth;
		frame.setLayoutParams(params);

		target = (ClipPhotoImageView) findViewById(R.id.target);
		nineRectangleGrid = findViewById(R.id.nineRectangleGrid);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		photo = (GPUImageView) findViewById(R.id.photo);
		cancel = (ImageView) findViewById(R.id.cancel);
		confirm = (ImageView) findViewById(R.id.confirm);
		clip = (LinearLayout) findViewById(R.id.clip);
		clipImage = (ImageView) findViewById(R.id.clip_image);
		clipText = (TextView) findViewById(R.id.clip_text);
		filter = (LinearLayout) findViewById(R.id.filter);
		filterImage = (ImageView) findViewById(R.id.filter_image);
		filterText = (TextView) findViewById(R.id.filter_text);
		mark = (LinearLayout) findViewById(R.id.mark);
		markImage = (ImageView) findViewById(R.id.mark_image);
		markText = (TextView) findViewById(R.id.mark_text);
		last = (TextView) findViewById(R.id.last);
		next = (TextView) findViewById(R.id.next);
		number = (TextView) findViewById(R.id.number);
		showNineRectangleGrid = (ImageView) findViewById(R.id.showNineRectangleGrid);
		reverse = (ImageView) findViewById(R.id.reverse);
		rotate = (ImageView) findViewById(R.id.rotate);
		date = (TextView) findViewById(R.id.date);
		change = (ImageView) findViewById(R.id.change);
		clipLayout = (RelativeLayout) findViewById(R.id.clip_function_area);
		dateLayout = (RelativeLayout) findViewById(R.id.date_area);
		filterListView = (HorizontalListView) findViewById(R.id.filterListView);
		remark = (TextView) findViewById(R.id.remark);
	}

	// 加载全局界面
	private void loadGlobalViewFunction() {

		// 返回取消
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Temp files are deleted after finish() is called, on their own thread, using the
				// paths still held in photoList.
				PhotoBitmapFactory.popAll();
				finish();
				new DeleteTempFileService(photoList).start();
			}
		});

		// 确认
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Controls stay disabled for the whole save, since SavePost re-decodes and filters
				// every photo.
				setAllButtonAvailable(false);
				showProgressDialog(new SavePost(), "图片处理中，请稍候");

			}
		});

		// 上一张
		last.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeCurrentPhoto(CHANGE_DIRECTION_LAST);

			}
		});

		// 下一张
		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeCurrentPhoto(CHANGE_DIRECTION_NEXT);

			}
		});

		// 裁剪
		clip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Tapping the mode that is already active does nothing, so no extra load thread is
				// started.
				if (currentOperateState != CURRENT_STATE_CLIP) {

					// 加载裁剪界面
					loadCurrentViewFunction(CURRENT_STATE_CLIP, false,
							CHOOSE_CLIP);

				}

			}
		});

		// 滤镜
		filter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (currentOperateState != CURRENT_STATE_FILTER) {

					// 加载滤镜界面
					loadCurrentViewFunction(CURRENT_STATE_FILTER, false,
							CHOOSE_FILTER);

				}

			}
		});

		// 备注
		mark.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (currentOperateState != CURRENT_STATE_MARK) {

					// 加载备注界面
					loadCurrentViewFunction(CURRENT_STATE_MARK, false,
							CHOOSE_MARK);

				}

			}

		});

	}

	// 加载当前界面
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void loadCurrentViewFunction(int operateState,
			boolean isRefresh, int choose) {

		/** 各状态下的功能界面显示 */
		currentOperateState = operateState;

		// Each case shows only the views of its own mode and reattaches that mode's listeners,
		// which stay in place until replaced.
		switch (operateState) {

		case CURRENT_STATE_CLIP:

			target.setVisibility(View.VISIBLE);

			if (isNineRectangleShowed) {
				nineRectangleGrid.setVisibility(View.VISIBLE);
			} else {
				nineRectangleGrid.setVisibility(View.GONE);
			}

			clipLayout.setVisibility(View.VISIBLE);
			photo.setVisibility(View.GONE);
			filterListView.setVisibility(View.GONE);
			remark.setVisibility(View.GONE);
			dateLayout.setVisibility(View.GONE);

			// 加载裁剪界面功能
			// 反转
			reverse.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Flip and rotate change targetViewBitmap in memory; loadCurrentBitmap(false,
					// true) then skips reloading but writes the result to a new temp file, so
					// later reloads and the save pick up the edit.
					targetViewBitmap = ImageUtils.reverseBitmap(
							0, targetViewBitmap);
					progressBar.setVisibility(View.VISIBLE);
					loadCurrentBitmap(false, true);

				}
			});

			// 旋转
			rotate.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					targetViewBitmap = ImageUtils.rotateBitmap(90,
							targetViewBitmap);
					progressBar.setVisibility(View.VISIBLE);
					loadCurrentBitmap(false, true);

				}
			});

			// 显示九宫格
			showNineRectangleGrid.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Only the grid view toggles; the crop itself does not depend on it.
					isNineRectangleShowed = !isNineRectangleShowed;

					if (isNineRectangleShowed) {
						nineRectangleGrid.setVisibility(View.VISIBLE);
					} else {
						nineRectangleGrid.setVisibility(View.GONE);
					}

				}
			});

			break;
		case CURRENT_STATE_FILTER:

			target.setVisibility(View.GONE);
			nineRectangleGrid.setVisibility(View.GONE);
			clipLayout.setVisibility(View.GONE);
			photo.setVisibility(View.VISIBLE);
			filterListView.setVisibility(View.VISIBLE);
			remark.setVisibility(View.GONE);
			dateLayout.setVisibility(View.GONE);

			// 加载滤镜界面功能
			filterListView.setAdapter(filterAdapter);
			filterListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					GPUImageFilter filter = null;

					// Position 0 in the list is the plain filter; every other position loads a
					// tone-curve file, shifted down by one in getFilterInputStream.
					if (position != 0) {
						filter = new GPUImageToneCurveFilter();
						InputStream is = getFilterInputStream(position);
						((GPUImageToneCurveFilter) filter)
								.setFromCurveFileInputStream(is);
					} else {
						filter = GPUImageFilterTools.chooseFilter(context,
								GPUImageFilterTools.FilterType.NORMAL);
					}
					photo.setFilter(filter);
					photo.requestRender();

					filterAdapter.setSelection(position);
					filterAdapter.notifyDataSetChanged();
					// Storing the index here keeps the choice even if the user leaves filter mode
					// without switching photos.
					saveCurrentPhotoFilter();
				}
			});
			break;
		case CURRENT_STATE_MARK:

			// 去除编辑中不需要的功能键
			if (getIntent().getBooleanExtra("isEdit", false)) {
				// INVISIBLE hides these buttons but keeps the space they occupy in the layout.
				clip.setVisibility(View.INVISIBLE);
				filter.setVisibility(View.INVISIBLE);
				mark.setVisibility(View.INVISIBLE);
			}

			target.setVisibility(View.GONE);
			nineRectangleGrid.setVisibility(View.GONE);
			clipLayout.setVisibility(View.GONE);
			photo.setVisibility(View.VISIBLE);
			filterListView.setVisibility(View.GONE);
			remark.setVisibility(View.VISIBLE);
			dateLayout.setVisibility(View.VISIBLE);

			// formatter yields yyyy/MM/dd, which transferDate slices by position.
			transferDate(formatter.format(photoList.get(targetIndex).getTime()));

			String markValue = photoList.get(targetIndex).getNote() != null
					&& !"".equals(photoList.get(targetIndex).getNote()) ?
					photoList.get(targetIndex).getNote() :
						"添加备注······";

					remark.setText(markValue);

					// 录入文字
					remark.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The note is typed in a full-width dialog; tapping its root view
							// dismisses it without saving.
							final Dialog dialog = new Dialog(context,
									R.style.DialogWithEditText);

							dialog.setContentView(R.layout.view_remark);
							Window dialogWindow = dialog.getWindow();
							WindowManager.LayoutParams params = dialogWindow
									.getAttributes();
							params.width = App.getApp().getScreenWidth();
							dialog.getWindow().setAttributes(params);

							dialog.findViewById(R.id.remark_root)
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});

							final EditText remarkText = (EditText) dialog
									.findViewById(R.id.remark_text);
							remarkText.setFocusable(true);
							remarkText.requestFocus();

							TextView remarkConfirm = (TextView) dialog
									.findViewById(R.id.remark_confirm);
							remarkConfirm
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									String remarkString = remarkText
											.getText().toString();
									// Blank or whitespace-only text is rejected with a toast and
									// the dialog stays open; otherwise the note is stored on the
									// current photo.
									if (remarkString.trim().isEmpty()) {
										showToast("请输入备注", context);
									} else {
										remark.setText(remarkString);
										photoList.get(targetIndex)
										.setNote(remarkString);
										dialog.dismiss();
									}
								}
							});

							// Asks for the soft keyboard to show when the dialog opens, together
							// with the focus request on the edit field.
							dialogWindow
							.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
							dialog.show();

						}
					});

					// 选择日期
					change.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The current photo's date is passed in the same yyyy/MM/dd form that
							// onActivityResult parses back.
							String date = formatter.format(photoList.get(
									targetIndex).getTime());
							Intent intent = new Intent(context,
									BabyBirthdayActivity.class);
							intent.putExtra("birthday", date);
							startActivityForResult(intent, 1);
						}

					});

					break;
		}

		/** 功能按键显示 */
		switch (choose) {

		// Highlights the chosen mode's icon and text and dims the other two.
		case CHOOSE_CLIP:
			clipImage.setImageResource(R.drawable.clip_on);
			clipText.setTextColor(getResources().getColor(
					R.color.dominant_hue));
			filterImage.setImageResource(R.drawable.filter_off);
			filterText.setTextColor(getResources().getColor(
					R.color.assist_text));
			markImage.setImageResource(R.drawable.filter_off);
			markText.setTextColor(getResources()
					.getColor(R.color.assist_text));
			break;
		case CHOOSE_FILTER:
			clipImage.setImageResource(R.drawable.clip_off);
			clipText.setTextColor(getResources().getColor(
					R.color.assist_text));
			filterImage.setImageResource(R.drawable.filter_on);
			filterText.setTextColor(getResources().getColor(
					R.color.dominant_hue));
			markImage.setImageResource(R.drawable.filter_off);
			markText.setTextColor(getResources()
					.getColor(R.color.assist_text));
			break;
		case CHOOSE_MARK:
			clipImage.setImageResource(R.drawable.clip_off);
			clipText.setTextColor(getResources().getColor(
					R.color.assist_text));
			filterImage.setImageResource(R.drawable.filter_off);
			filterText.setTextColor(getResources().getColor(
					R.color.assist_text));
			markImage.setImageResource(R.drawable.filter_on);
			markText.setTextColor(getResources().getColor(
					R.color.dominant_hue));
			break;

		}

		// isRefresh true (first open or photo switch) re-reads the bitmap from disk; false redraws
		// the bitmap already in memory for the new mode.
		loadCurrentBitmap(isRefresh, false);
	}

	// 在后台线程加载当前的图片
	private void loadCurrentBitmap(boolean isRefresh, boolean isChanged) {

		// Runs on the main thread; the worker it starts posts LOAD_SINGLE_PHOTO_FINISH, and the
		// handler then hides the bar and re-enables the buttons.
		progressBar.setVisibility(View.VISIBLE);

		setAllButtonAvailable(false);

		new LoadSinglePhoto(isRefresh, isChanged).start();
	}

	// 加载裁剪位图
	private void loadClipBitmap() {

		// Gives the clip view the full bitmap with this photo's saved matrix and scale, so the
		// crop reappears where the user left it.
		target.setOriginBitmapWithMatrix(targetViewBitmap, context,
				photoMatrixList.get(targetIndex),
				photoScaleList.get(targetIndex));
	}

	// 加载滤镜位图
	private void loadFilterBitmap(int index) {

		// 加载前按保存的矩阵裁剪
		// Only the preview is cropped. targetViewBitmap stays whole, so the next screen does not
		// crop it a second time.
		photo.setImage(clip(photoMatrixList.get(targetIndex),
				targetViewBitmap, photoScaleList.get(targetIndex)));

		GPUImageFilter filter = null;

		// Same choice as the filter list's click handler: index 0 is the plain filter, and any
		// other index loads curve file index-1.
		if (index != 0) {
			filter = new GPUImageToneCurveFilter();
			InputStream is = getFilterInputStream(index);
			((GPUImageToneCurveFilter) filter)
			.setFromCurveFileInputStream(is);
		} else {
			filter = GPUImageFilterTools.chooseFilter(context,
					GPUImageFilterTools.FilterType.NORMAL);
		}
		photo.setFilter(filter);
		photo.requestRender();

		filterAdapter.setSelection(index);
		filterAdapter.notifyDataSetChanged();
	}

	// 保存当前编辑图片数据
	private void saveCurrentPhotoData() {
		// Stored per photo so that clip() and the clip view can rebuild this crop later; called
		// only from changeCurrentPhoto while in clip mode.
		float scale = target.getScale();
		Matrix matrix = target.getScaleMatrix();
		photoScaleList.set(targetIndex, scale);
		photoMatrixList.set(targetIndex, matrix);
	}

	// 保存当前编辑图片滤镜
	private void saveCurrentPhotoFilter() {

		// Reads the adapter's selection, which both the filter list click and loadFilterBitmap
		// set.
		int index = filterAdapter.getSelection();
		photoFilterIndexList.set(targetIndex, index);
	}

	// 切换照片
	private void changeCurrentPhoto(int changeDirection) {

		/** 保存上一张图片裁剪、滤镜数据 */
		switch (currentOperateState) {

		case CURRENT_STATE_CLIP:
			saveCurrentPhotoData();
			break;
		case CURRENT_STATE_FILTER:
			saveCurrentPhotoFilter();
			break;

		}

		/** 设置图片索引 */
		switch (changeDirection) {

		// Wraps around: with 3 photos, going back from index 0 gives -1, which is reset to 2;
		// going forward from 2 gives 3, which is reset to 0.
		case CHANGE_DIRECTION_LAST:
			targetIndex--;
			if (targetIndex < 0) {
				targetIndex = photoList.size() - 1;
			}
			break;
		case CHANGE_DIRECTION_NEXT:
			targetIndex++;
			if (targetIndex > photoList.size() - 1) {
				targetIndex = 0;
			}
			break;

		}

		/** 加载当前图片 */
		loadCurrentBitmap(true, false);
	}

	// 当前位图 保至临时文件 更新路径
	private void bitmapToFile(Bitmap bitmap) {

		// A timestamp file name gives each save a new file, and the current photo's path is
		// switched to it.
		String path = FileUtils.TEMP_PATH + System.currentTimeMillis();
		ImageUtils.savePreHandlePost(path, bitmap);
		photoList.get(targetIndex).setPath(path);

	}

	// 路径加载位图：临时文件直接读取，其他路径缩小加载
	private void fileToBitmap(String path) {
		// A path inside TEMP_PATH was written by bitmapToFile and is read as is; any other path is
		// an original and is loaded resized.
		if (path.contains(FileUtils.TEMP_PATH)) {
			targetViewBitmap = ImageUtils.loadPreHandlePost(path);
		} else {
			targetViewBitmap = ImageUtils.loadResizedBitmap(path);
		}

	}

	// 当前位图 判断裁剪 与 指定缩放尺寸 显示框相同
	private Bitmap clip(Matrix matrix, Bitmap target, float scale) {

		// Reads the translation from the matrix; dividing by the scale turns view pixels into
		// bitmap pixels, so scale 2 with translation (-200, -100) gives x 100 and y 50.
		float[] values = new float[9];
		matrix.getValues(values);
		float widthTransLate = values[Matrix.MTRANS_X];
		float heightTransLate = values[Matrix.MTRANS_Y];
		Bitmap bitmap = target;

		int x = (int) (Math.abs(widthTransLate) / scale);
		int y = (int) (Math.abs(heightTransLate) / scale);
		// The crop runs from (x, y) to the bitmap's edges and then shrinks to a square of the
		// smaller side: an 800x600 bitmap with x 100 and y 50 leaves 700x550, which is cut to
		// 550x550.
		int width = bitmap.getWidth() - x;
		int height = bitmap.getHeight() - y;

		if (width > height) {
			width = height;
		} else {
			height = width;
		}

		// If createBitmap throws, for example for an offset past the edge or on running out of
		// memory, the uncropped bitmap is returned.
		try {
			bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	// 获取滤镜文件流
	private InputStream getFilterInputStream(int position) {

		// Filter list position 0 is the plain filter, so positions 1..8 map to CHILD_FILTER
		// entries 0..7.
		int index = position - 1;

		InputStream is = getResources().openRawResource(CHILD_FILTER[index]);

		return is;
	}

	// 为一张图片初始化缩放、矩阵、滤镜索引
	private void initPhotoSourceToLocal(float scale) {

		// Appends one entry to each parallel list, so it must run once per photo, in photoList
		// order, to keep the lists aligned by index.
		photoScaleList.add(scale);
		Matrix matrix = new Matrix();
		matrix.postTranslate(0, 0);
		// The starting matrix is a uniform scale from the origin with no offset, so clip() starts
		// at (0, 0).
		matrix.postScale(scale, scale, 0, 0);
		photoMatrixList.add(matrix);
		photoFilterIndexList.add(0);
	}

	// 设置全部按键状态
	private void setAllButtonAvailable(boolean isAvailable) {

		// Turns clickability on or off rather than hiding views; applied around each background
		// load and the save.
		cancel.setClickable(isAvailable);
		confirm.setClickable(isAvailable);
		last.setClickable(isAvailable);
		next.setClickable(isAvailable);
		clip.setClickable(isAvailable);
		filter.setClickable(isAvailable);
		mark.setClickable(isAvailable);

		// Only the current mode's controls are touched, so the others keep whatever state they
		// had.
		switch (currentOperateState) {

		case CURRENT_STATE_CLIP:
			reverse.setClickable(isAvailable);
			rotate.setClickable(isAvailable);
			showNineRectangleGrid.setClickable(isAvailable);
			break;
		case CURRENT_STATE_FILTER:
			filterListView.setClickable(isAvailable);
			break;
		case CURRENT_STATE_MARK:
			remark.setClickable(isAvailable);
			change.setClickable(isAvailable);
			break;

		}

	}

	// 时间转换
	private void transferDate(final String dateString) {
		// Assumes yyyy/MM/dd: characters 0–3 are the year, 5–6 the month, and 8 onward the day.
		String year = dateString.substring(0, 4);
		String month = dateString.substring(5, 7);
		String day = dateString.substring(8);
		date.setText("拍摄时间：" + year + "年" + month + "月" + day + "日");
	}

	/** 异步加载 */
	// 加载照片数据
	private class LoadPhotoData extends Thread {

		public void run() {

			// From the camera, a single photo arrives as an extra and its bitmap in
			// PhotoBitmapFactory under key; otherwise the whole list arrives and each photo loads
			// later on demand.
			boolean isFromCamera = getIntent().getBooleanExtra("isFromCamera",
					false);
			// Ratio of screen width to the standard photo width, used as every photo's starting
			// scale; a screen twice the standard width gives 2.
			float scaleZoom = windowWidth * 1f / ImageUtils.STANDARD_PHOTO_WIDTH;

			if (isFromCamera) {

				// 初始化 photoList photo
				Photo photo = getIntent().getParcelableExtra("photo");
				photoList.add(photo);
				String key = getIntent().getStringExtra("key");

				initPhotoSourceToLocal(scaleZoom);
				// The camera bitmap is written to a temp file at once and marked loaded, then
				// removed from the shared cache.
				targetViewBitmap = PhotoBitmapFactory.get(key);

				bitmapToFile(targetViewBitmap);
				photoLoadMap.put(targetIndex, true);

				PhotoBitmapFactory.remove(key);

			} else {

				// Replaces the empty list with the one from the intent; the parallel lists then
				// get one default entry per photo, none of them loaded yet.
				photoList = getIntent().getParcelableArrayListExtra("photoList");

				for (int i = 0; i < photoList.size(); i++) {

					initPhotoSourceToLocal(scaleZoom);
					photoLoadMap.put(i, false);
				}
			}
			// Sent only after all lists are filled, since the handler's setup reads them.
			handler.obtainMessage(LOAD_PHOTO_DATA_FINISH).sendToTarget();
		}
	}

	// 保存帖子数据：裁剪、应用滤镜后存为草稿
	private class SavePost extends Thread {

		@Override
		public void run() {

			// When editing from the index screen, the photos skip draft saving and go straight
			// back; otherwise each one is cropped, filtered and saved as a draft.
			if (!getIntent().getBooleanExtra("isEditFromIndex", false)) {
				/** 编辑已有图片自动跳过直接发布 **/
				int i = 0;

				for (Photo photo : photoList) {

					// Re-reads each photo from its current path, so flips and rotations saved to
					// temp files are included.
					fileToBitmap(photo.getPath());
					targetViewBitmap = clip(photoMatrixList.get(i),
							targetViewBitmap, photoScaleList.get(i));

					/*** GPUImage 加载 图片滤镜过程*/
					GPUImage image = new GPUImage(context);
					image.setImage(targetViewBitmap);

					int filterIndex = photoFilterIndexList.get(i);

					// Index 0 keeps the cropped bitmap as is; any other index has GPUImage render
					// it through the tone curve.
					if (filterIndex != 0) {
						GPUImageFilter filter = new GPUImageToneCurveFilter();
						InputStream is = getFilterInputStream(filterIndex);
						((GPUImageToneCurveFilter) filter)
						.setFromCurveFileInputStream(is);
						image.setFilter(filter);
						targetViewBitmap = image
								.getBitmapWithFilterApplied();
					}

					// The draft key becomes the photo's id and names its .raw file under
					// DRAFT_PATH.
					String key = System.currentTimeMillis() + "";

					ImageUtils.saveDraft(key, targetViewBitmap);

					// Only temp copies are deleted; an original photo outside TEMP_PATH is left
					// alone.
					if (photo.getPath().contains(FileUtils.TEMP_PATH)) {
						File file = new File(photo.getPath());
						file.delete();
					}

					photo.setId(key);
					photo.setPath(FileUtils.DRAFT_PATH + key + ".raw");
					// i tracks the photo's position so that the matrix, scale and filter entries
					// match it.
					i++;
				}
			}

			handler.obtainMessage(SAVE_POST_DATA_FINISH).sendToTarget();
		}
	}

	// 加载当前照片
	private class LoadSinglePhoto extends Thread {

		private boolean isRefresh;// 是否刷新数据
		/**
		 * Set by flip and rotate, whose result is already in targetViewBitmap and must be written
		 * to disk.
		 */
		private boolean isChanged;

		public LoadSinglePhoto(boolean isRefresh, boolean isChanged) {

			this.isRefresh = isRefresh;
			this.isChanged = isChanged;
		}

		@Override
		public void run() {

			if (isRefresh) {

				// LoadPhotoData gives every index an entry here; true means the path already
				// points at a temp copy.
				if (photoLoadMap.get(targetIndex)) {

					fileToBitmap(photoList.get(targetIndex).getPath());

				} else {

					// On the first visit, the original is loaded resized, saved as a temp file and
					// marked, so later visits read the smaller copy.
					targetViewBitmap = ImageUtils
							.loadResizedBitmap(photoList.get(
									targetIndex).getPath());
					bitmapToFile(targetViewBitmap);
					photoLoadMap.put(targetIndex, true);

				}

			}

			// A changed bitmap gets a new temp file, and the photo's path moves to it.
			if (isChanged) {

				bitmapToFile(targetViewBitmap);

			}

			// Posted whether or not anything was loaded, so the handler always redraws the photo
			// and re-enables the buttons.
			handler.obtainMessage(LOAD_SINGLE_PHOTO_FINISH).sendToTarget();

		}

	}

}
