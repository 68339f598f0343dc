package br.com.ixrinia.prp.mobile.prp.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;

import br.com.ixrinia.prp.mobile.R;
import br.com.ixrinia.prp.mobile.prp.util.PrpImageUtil;

import java.io.File;

/**
 * Diálogo que mostra a foto (argumento "photo") com a mensagem do argumento
 * "message_confirmation" e pede a confirmação do usuário. A activity que o exibe recebe a
 * resposta por {@link NoticeDialogListener}.
 */
public class PhotoConfirmationFragment extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog, Uri photo);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    private NoticeDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not listen for the answer.
        listener = (NoticeDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only OK or Cancel ends it, so the camera screen always hears the answer.
        setCancelable(false);
        // The "photo" argument must hold a file path; without it new File throws
        // NullPointerException.
        final Uri photo = Uri.fromFile(new File(getArguments().getString("photo")));

        // The loader fills this view later. Until then the dialog shows it empty, and it shows the
        // button image when the photo cannot be read.
        PrpImageUtil.FlowImageHolder holder = new PrpImageUtil.FlowImageHolder();
        holder.imageView = new ImageView(getActivity());
        holder.imagePath = photo.getPath();
        holder.context = getActivity();
        PrpImageUtil.instance().loadAsyncPhoto(holder, R.drawable.netfarma_take_picture_button_normal);

        // message_confirmation holds a string resource id, not the text, hence getInt.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt("message_confirmation"))
                .setView(holder.imageView)
                .setPositiveButton(R.string.photo_confirmation_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // onAttach runs before onCreateDialog, so listener is set by the time any
                        // button can be pressed.
                        listener.onDialogPositiveClick(PhotoConfirmationFragment.this, photo);
                    }
                })
                .setNegativeButton(R.string.photo_confirmation_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogNegativeClick(PhotoConfirmationFragment.this);
                    }
                })
                .create();
    }
}
