/*
 * Full-screen panel that lists the records held by RecordDao in a swipeable list, with per-row
 * edit, send and delete, and a delete-all button. show reloads the records, places the mask over
 * the given view and grows it while fading the list in. hide plays the reverse, calls the hide
 * listener, then makes the panel invisible. The ready and hiding flags gate input during the
 * animations, and the list's tag acts as a flag that allows one row delete at a time.
 * showEditDialog is static and works without a panel: it reports save, cancel and dismiss through
 * an EditCallback.
 */
package tw.com.teltenix.info.tideqlink.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.bluetooth.ScreenSize;
import app.bluetooth.TintHelper;
import tw.com.teltenix.info.tideqlink.R;
import tw.com.teltenix.info.tideqlink.database.RecordDao;
import tw.com.teltenix.info.tideqlink.model.Record;

/**
 * Full-screen panel listing stored records. show grows the mask from a given view and fades the
 * list in, and hide reverses it.
 */
public class RecordsView extends FrameLayout {

    /**
     * The context cast to Activity. It is used for the DAO, for dialogs, and for the window token
     * when the keyboard is hidden.
     */
    private Activity activity;

    /**
     * False while a show or hide animation runs. show and the back button do nothing then.
     */
    private boolean ready = true;
    /**
     * True from the start to the end of the hide animation. isShown reports false during that
     * time, so row taps are ignored while the panel closes.
     */
    private boolean hiding = false;

    private RecordDao recordStore;

    /**
     * The larger of the two values returned by ScreenSize.getScreenSize, so the growth factor is
     * measured against the longer side.
     */
    private int screenSize;
    /**
     * Set by show and reused by hide, so hide shrinks from the same size that show reached. It is
     * 0 until show has run.
     */
    private float scale;

    private View rootView;
    private CircleMask mask;
    private View settingsLayout;
    private RecyclerView recordsList;
    private OnHideListener hideListener;

    /**
     * The last edit dialog opened from a row. It is dismissed when another row is tapped, when a
     * row is deleted, and when the panel hides.
     */
    private Dialog editDialog;

    private OnRecordActionListener recordActionListener;

    public RecordsView(Context context) {
        super(context);

        init();
    }

    private void init() {
        // Dialogs and the window token need an Activity, so any other context is rejected at
        // construction.
        if (!(getContext() instanceof Activity)) {
            throw new IllegalStateException("RecordsView must instance from activity");
        }

        activity = (Activity) getContext();
        recordStore = new RecordDao(activity);

        int[] size = ScreenSize.getScreenSize(getContext());
        screenSize = Math.max(size[0], size[1]);

        // Passing this as the parent attaches the inflated layout directly to this FrameLayout.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_records, this);

        mask = rootView.findViewById(R.id.mask);
        settingsLayout = rootView.findViewById(R.id.layout_setting);
        recordsList = settingsLayout.findViewById(R.id.records_list);
        View backButton = settingsLayout.findViewById(R.id.button_back);
        View deleteButton = settingsLayout.findViewById(R.id.button_delete_all);

        recordsList.setLayoutManager(new LinearLayoutManager(getContext()));

        TintHelper.setClickListenerWithTint(backButton, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ready) {
                    hide();
                }
            }
        });

        TintHelper.setClickListenerWithTint(deleteButton, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation appears only when the list has items. Its positive button
                // clears both the database and the adapter through clearAll.
                if (recordsList.getAdapter().getItemCount() > 0) {
                    new AlertDialog.Builder(activity)
                            .setTitle("刪除所有歷史資料")
                            .setMessage("您確定要刪除所有歷史資料嗎？")
                            .setPositiveButton("是的，刪除所有歷史資料", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((RecordsAdapter) recordsList.getAdapter()).clearAll();
                                }
                            })
                            .setNegativeButton("否", null)
                            .create()
                            .show();
                }
            }
        });

        // Hidden until show is called.
        setVisibility(INVISIBLE);
    }

    private void loadRecords() {
        // Tag true allows the next row delete. A new adapter is built on every show, so the list
        // always reflects what the DAO returns at that moment.
        recordsList.setTag(true);
        recordsList.setAdapter(new RecordsAdapter(recordStore.getAll()));
    }

    public void clearHideListener() {
        hideListener = null;
    }

    /**
     * The ready check drops calls made while an animation runs. The listeners passed in replace
     * those of any earlier show.
     */
    public void show(View from, OnHideListener hideListener, OnRecordActionListener recordActionListener) {
        if (!ready) {
            return;
        }

        loadRecords();
        this.hideListener = hideListener;
        this.recordActionListener = recordActionListener;

        // The mask takes the size and position of from, so the circle appears to grow out of that
        // view.
        mask.getLayoutParams().width = from.getWidth();
        mask.getLayoutParams().height = from.getHeight();
        mask.setX(from.getX());
        mask.setY(from.getY());
        setVisibility(VISIBLE);

        // The growth factor is the longer screen side divided by the width of from. For example,
        // 1920 / 120 = 16, so the mask scales to 48 times its size, which covers the screen.
        scale = (float) screenSize / from.getWidth();

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(500);

        ObjectAnimator anim1 = ObjectAnimator.ofFloat(mask, "scaleX", 1, 3 * scale);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(mask, "scaleY", 1, 3 * scale);
        // The alpha starts below zero, so the list stays transparent until the value passes 0,
        // while the mask is already growing.
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(settingsLayout, "alpha", -0.5f, 1);
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                ready = true;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // ready is cleared when playback begins, not when show is called. The list is made
                // visible again here because hide left it INVISIBLE.
                ready = false;
                settingsLayout.setVisibility(VISIBLE);
            }
        });
        animatorSet.playTogether(anim1, anim2, anim3);
        animatorSet.start();
    }

    /**
     * hide itself has no ready check. The back button applies that check before calling it.
     */
    public void hide() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(500);

        ObjectAnimator anim1 = ObjectAnimator.ofFloat(mask, "scaleX", 3 * scale, 1);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(mask, "scaleY", 3 * scale, 1);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(settingsLayout, "alpha", 1, -0.5f);
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // The flags are reset before the listener runs, so the listener may call show
                // again. The panel is made invisible only after the listener has run.
                hiding = false;
                ready = true;

                if (hideListener != null) {
                    hideListener.onHide();
                }

                settingsLayout.setVisibility(INVISIBLE);
                setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                hiding = true;
                ready = false;
            }
        });
        animatorSet.playTogether(anim1, anim2, anim3);
        animatorSet.start();

        if (editDialog != null) {
            // The dismiss listener is removed first, so closing the dialog this way skips its save
            // path and its onSave and onDismiss callbacks.
            editDialog.setOnDismissListener(null);
            editDialog.dismiss();
        }
    }

    @Override
    public boolean isShown() {
        // Reports false while the hide animation runs, even though the view is still visible.
        return super.isShown() & !hiding;
    }

    public class RecordsAdapter extends RecyclerView.Adapter<RecordsAdapter.RecordViewHolder> {

        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        /**
         * With setOpenOnlyOne, opening one row's swipe panel closes any other open row.
         */
        ViewBinderHelper swipeHelper =
                new ViewBinderHelper();

        List<Record> records;

        RecordsAdapter(List<Record> records) {
            this.records = records;
            this.swipeHelper.setOpenOnlyOne(true);
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        @Override
        public void onBindViewHolder(RecordViewHolder holder, int position) {
            // The position is read from the holder rather than from the parameter.
            final Record record = records.get(holder.getAdapterPosition());

            // Keying the swipe state by record id keeps each row's open or closed state with its
            // record when holders are recycled.
            swipeHelper.bind(holder.swipeLayout, String.valueOf(record.getId()));
            // A recycled holder could still carry the flag from a deleted row, so it is reset
            // here.
            holder.pendingDelete = false;
            holder.codeText.setText(record.getCode());
            holder.timeText.setText(dateFormat.format(new Date(record.getTime())));

            holder.itemRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isShown()) {
                        return;
                    }

                    // A row whose item view carries a tag ignores taps.
                    if (holder.itemView.getTag() != null) {
                        return;
                    }

                    // Dismissing the earlier dialog runs its dismiss listener, so edits made in it
                    // are saved before the new dialog opens.
                    if (editDialog != null) {
                        editDialog.dismiss();
                    }

                    if (!holder.pendingDelete) {
                        editDialog =
                                showEditDialog(activity, record, new EmptyEditCallback() {
                                    @Override
                                    public void onSave(Record record) {
                                        // The dialog has already written the new description into
                                        // record. This persists it and redraws every row.
                                        recordStore.update(record);
                                        notifyDataSetChanged();
                                    }
                                });
                    }
                }
            });

            holder.sendButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The send button is GONE when no action listener was present at holder
                    // creation, so this click needs a non-null listener.
                    recordActionListener.onRecordAction(holder.getAdapterPosition(), record, RecordsAdapter.this);
                }
            });

            holder.deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // String.valueOf on a Boolean tag gives "true" or "false", and on a null tag
                    // gives "null", which parses as false.
                    if (!Boolean.parseBoolean(String.valueOf(recordsList.getTag()))) {
                        return;
                    }

                    // Further deletes are blocked until a row is swiped open again (onOpened) or
                    // the records are reloaded.
                    recordsList.setTag(false);
                    // Marks the holder so a row tap racing the removal does not open an edit
                    // dialog.
                    holder.pendingDelete = true;
                    removeAt(holder.getAdapterPosition());
                    if (editDialog != null) {
                        editDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_record_item, parent, false);

            return new RecordViewHolder(rootView);
        }

        class RecordViewHolder extends RecyclerView.ViewHolder {

            SwipeRevealLayout swipeLayout;
            View itemRoot;
            View sendButton;
            TextView codeText;
            TextView timeText;
            View deleteButton;
            boolean pendingDelete;

            RecordViewHolder(View itemView) {
                super(itemView);

                swipeLayout = (SwipeRevealLayout) itemView;

                itemRoot = itemView.findViewById(R.id.root);
                sendButton = itemView.findViewById(R.id.button_send);
                codeText = itemView.findViewById(R.id.text_code);
                timeText = itemView.findViewById(R.id.text_time);
                deleteButton = itemView.findViewById(R.id.button_delete_record);

                setupViews();
            }

            void setupViews() {
                // Sizes come from the row background's intrinsic height in integer arithmetic. A
                // height of 66 gives a 56 px button, and a translation of 66 * 9 / 132 = 4 px (4.5
                // truncated).
                int size = itemRoot.getBackground().getIntrinsicHeight() * 28 / 33;

                ViewGroup.LayoutParams params = deleteButton.getLayoutParams();
                params.width = size;
                params.height = size;
                deleteButton.setLayoutParams(params);
                deleteButton.setTranslationY(itemRoot.getBackground().getIntrinsicHeight() * 9 / 132);

                // Rows get no send button when the panel was shown without an
                // OnRecordActionListener.
                if (recordActionListener == null) {
                    sendButton.setVisibility(GONE);
                }

                swipeLayout.setSwipeListener(new SwipeRevealLayout.SimpleSwipeListener() {

                    @Override
                    public void onOpened(SwipeRevealLayout view) {
                        super.onOpened(view);
                        // Opening a row's swipe panel allows one more delete.
                        recordsList.setTag(true);
                    }
                });
            }
        }

        public void removeAt(int position) {
            // The database row is deleted by id before the list entry is removed, using the same
            // position for both.
            recordStore.deleteById(records.get(position).getId());
            notifyItemRemoved(position);
            records.remove(position);
        }

        public void clearAll() {
            // The count is taken before clearing, so the notified range covers the rows that were
            // shown. If deleteAll returns false, the list is left as it was.
            int size = records.size();

            if (recordStore.deleteAll()) {
                records.clear();
                notifyItemRangeRemoved(0, size);
            }
        }
    }

    /**
     * Builds and shows an edit dialog for one record and returns it. Closing it in any way except
     * cancel writes the description into record and calls onSave. The callback may be null.
     */
    public static Dialog showEditDialog(final Activity activity, final Record record, final EditCallback callback) {
        final Dialog editDialog = new Dialog(activity);
        final View rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_edit_record, null);
        editDialog.setContentView(rootView);

        // The window is kept unfocusable while it is shown and the activity's system UI visibility
        // is copied onto it. Only then is focus allowed, so the dialog opens with the same system
        // bar flags as the activity.
        editDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        editDialog.show();
        editDialog.getWindow().getDecorView().setSystemUiVisibility(activity
                .getWindow().getDecorView().getSystemUiVisibility());
        editDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        final RelativeLayout root = rootView.findViewById(R.id.root);
        final TextView codeText = root.findViewById(R.id.text_code);
        final EditText descriptionEdit = root.findViewById(R.id.edit_description);
        final TextView timeText = root.findViewById(R.id.text_time);
        final View saveButton = root.findViewById(R.id.button_confirm);
        final View cancelButton = root.findViewById(R.id.button_cancel);

        codeText.setMovementMethod(new ScrollingMovementMethod());

        // Place the fields relative to the dialog background's intrinsic size
        codeText.setTranslationX(root.getBackground().getIntrinsicWidth() * 90 / 713);
        // Each offset is the background size times a fixed ratio, in integer arithmetic. A
        // background 510 px high puts the code text 115 px down and makes it 125 px tall.
        codeText.setTranslationY(root.getBackground().getIntrinsicHeight() * 115 / 510);
        codeText.getLayoutParams().width = root.getBackground().getIntrinsicWidth() * 550 / 713;
        codeText.getLayoutParams().height = root.getBackground().getIntrinsicHeight() * 125 / 510;

        descriptionEdit.setTranslationX(root.getBackground().getIntrinsicWidth() * 90 / 713);
        descriptionEdit.setTranslationY(root.getBackground().getIntrinsicHeight() * 320 / 510);
        descriptionEdit.getLayoutParams().width = root.getBackground().getIntrinsicWidth() * 550 / 713;
        descriptionEdit.getLayoutParams().height = root.getBackground().getIntrinsicHeight() * 55 / 510;

        timeText.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // timeText's own size is known only after layout. The listener removes
                        // itself, so the placement runs once.
                        timeText.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // The right edge of timeText is placed at width * 1708 / 1902. With a 1902
                        // px background and 300 px of text, the translation is 1408.
                        timeText.setTranslationX(root.getBackground().getIntrinsicWidth() * 1708 / 1902 - timeText.getWidth());
                        timeText.setTranslationY(root.getBackground().getIntrinsicHeight() * 250 / 1360 - timeText.getHeight()
                                + timeText.getPaint().descent());
                    }
                });

        codeText.setText(record.getCode());
        descriptionEdit.setText(record.getDescription());
        timeText.setText(record.formatTime());

        editDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                if (callback != null) {
                    callback.onShow();
                }
            }
        });

        // Save only dismisses. Saving happens in the dismiss listener, which treats every
        // dismissal except cancel as a save.
        TintHelper.setClickListenerWithTint(saveButton, new OnClickListener() {

            @Override
            public void onClick(View v) {
                editDialog.dismiss();
            }
        });

        TintHelper.setClickListenerWithTint(cancelButton, new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag tells the dismiss listener to skip onSave; onDismiss is still reported.
                cancelButton.setTag(true);
                if (callback != null) {
                    callback.onCancel();
                }
                editDialog.dismiss();
            }
        });

        editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // The keyboard is hidden 100 ms after the dismiss, through a Handler on the
                // calling thread's looper.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        InputMethodManager inputManager =
                                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(
                                activity.getWindow().getDecorView().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }, 100);

                // Any dismissal but cancel, with a callback, writes the edited description into the
                // record object itself and reports it through onSave.
                if (callback != null && cancelButton.getTag() == null) {
                    record.setDescription(descriptionEdit.getText().toString());

                    callback.onSave(record);
                }

                // onDismiss is called after onSave, and on every dismissal including cancel.
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        });

        return editDialog;
    }

    public interface OnHideListener {
        void onHide();
    }

    public interface OnRecordActionListener {
        /**
         * The adapter is passed along so the listener can act on the list, for example by calling
         * removeAt with the given position.
         */
        void onRecordAction(int position, Record record, RecordsAdapter adapter);
    }

    /**
     * The interface is private, so outside callers supply callbacks by subclassing
     * EmptyEditCallback and overriding only what they need.
     */
    private interface EditCallback {
        void onShow();

        void onCancel();

        void onSave(Record record);

        void onDismiss();
    }

    public static class EmptyEditCallback implements EditCallback {

        @Override
        public void onShow() {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onSave(Record record) {
        }

        @Override
        public void onDismiss() {
        }
    }
}
