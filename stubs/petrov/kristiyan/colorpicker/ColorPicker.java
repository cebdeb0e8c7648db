// Stand-in for petrov.kristiyan.colorpicker.ColorPicker (ColorPicker library): a dialog offering a
// set of round colour buttons. Choosing one closes it and calls onChooseColor(position, color);
// Cancel or back closes it and calls onCancel(). The listener may be set after show().
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridLayout;

public class ColorPicker {

    private static final int[] COLORS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5,
            0xFF2196F3, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFFCDDC39,
            0xFFFFEB3B, 0xFFFF9800, 0xFF795548, 0xFF9E9E9E, 0xFF000000
    };

    private final Activity activity;
    private OnChooseColorListener onChooseColorListener;

    public ColorPicker(Activity activity) {
        this.activity = activity;
    }

    public ColorPicker setOnChooseColorListener(OnChooseColorListener listener) {
        onChooseColorListener = listener;
        return this;
    }

    public void show() {
        int size = dp(40);
        int margin = dp(8);
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(5);
        grid.setPadding(margin, margin, margin, margin);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        onChooseColorListener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        onChooseColorListener.onCancel();
                    }
                })
                .create();

        for (int i = 0; i < COLORS.length; i++) {
            final int position = i;
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(COLORS[i]);
            View button = new View(activity);
            button.setBackground(circle);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Picking a colour here closes the dialog and reports it at once, as the
                    // library's fast-choose listener does; with the library's
                    // OnChooseColorListener the choice is only reported after its OK button is
                    // pressed.
                    dialog.dismiss();
                    onChooseColorListener.onChooseColor(position, COLORS[position]);
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(button, params);
        }
        dialog.show();
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }

    public interface OnChooseColorListener {

        void onChooseColor(int position, int color);

        void onCancel();
    }
}
