/*
 * Adapts a list of SearchHistory entries to rows showing the search date, its photo and a status
 * tag whose image, text and color depend on the search type and recognition state. getView
 * recycles rows through a ViewHolder, picks the tag resources in one decision tree, and installs a
 * click listener that either opens the result through PrpCommands or tells the user it is not
 * ready. The photo is loaded through PrpImageUtil and the tag drawable by this adapter's own
 * AsyncTask, so both images appear after the row is returned.
 */
package br.com.ixrinia.prp.mobile.prp.data;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixrinia.prp.mobile.R;
import br.com.ixrinia.prp.mobile.client.UrlResultsUtil;
import br.com.ixrinia.prp.mobile.data.SearchHistory;
import br.com.ixrinia.prp.mobile.data.SearchType;
import br.com.ixrinia.prp.mobile.interfaces.PrpCommands;
import br.com.ixrinia.prp.mobile.prp.operation.ResultTextScreenInfo;
import br.com.ixrinia.prp.mobile.prp.util.PrpImageUtil;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class FlowListAdapter extends BaseAdapter {

	private final String TAG = "Client.FlowListAdapter";

	private LayoutInflater inflater;

	private Context context;

	private PrpCommands prpController;

	private List<SearchHistory> searchHistories;

	@Override
	public int getCount() {
		return this.searchHistories.size();
	}

	@Override
	public Object getItem(int index) {
		return this.searchHistories.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Ids are positions, so they are not stable if the list changes.
		return index;
	}

	public FlowListAdapter(Context context, PrpCommands prpController, List<SearchHistory> searchHistories) {
		super();
		this.prpController = prpController;
		// The context must be an Activity or this cast fails.
		this.inflater =((Activity)context).getLayoutInflater();
		this.searchHistories = searchHistories;
		this.context = context;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {

		TextView flowDate = null;
		ImageView tagImage = null;
		TextView tagImageText = null;

		// A new row caches its three views in a ViewHolder kept as the view's tag; a recycled row
		// reads them back instead of searching the hierarchy again.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.flow_history_item, parent, false);
			flowDate = (TextView) convertView.findViewById(R.id.flowDate);
			tagImage = (ImageView) convertView.findViewById(R.id.flowTag);
			tagImageText = (TextView) convertView.findViewById(R.id.flowTagText);
			ViewHolder viewHolder = new ViewHolder(flowDate, tagImage, tagImageText);
			convertView.setTag(viewHolder);
		} else {
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			flowDate = viewHolder.flowDate;
			tagImage = viewHolder.tagImage;
			tagImageText = viewHolder.tagImageText;
		}

		final SearchHistory history = this.searchHistories.get(index);
		flowDate.setText(history.getFormattedHourDate());

		//*** Atualiza a Imagem do Produto ***//
		PrpImageUtil.FlowImageHolder productImageHolder =new PrpImageUtil.FlowImageHolder();
		// The photo view is not cached in the holder and is looked up on every bind.
		productImageHolder.imageView = (ImageView)convertView.findViewById(R.id.flowImage);
		productImageHolder.imagePath = history.getPhotoUri();
		productImageHolder.context = context;

		PrpImageUtil.instance().loadAsyncPhoto(productImageHolder,R.drawable.netfarma_take_picture_button_normal);


		//*** Atualiza Tag ***//
		ImageHolder tagImageHolder = new ImageHolder(context, tagImage);

		int tagTextRessource = 0;
		int tagTextColor = 0;
		boolean resultReady = false;
		boolean historyDisabled = false;

		// Any type other than PRODUCT takes the recipe branch. For both types the states map the
		// same way: recognized gives green and a ready result, not recognized gives red and a
		// disabled row, processing gives orange and neither flag, and anything else gives the red
		// recognition-error tag and a disabled row.
		if(history.getType() == SearchType.PRODUCT) {

			if (history.isRecognized()) {
				tagImageHolder.resource = R.drawable.netfarma_product_identified;
				tagTextRessource = R.string.client_product_identified;
				tagTextColor = R.color.client_green;
				resultReady = true;
			} else {
				if (history.isNotRecognized()) {
					tagImageHolder.resource = R.drawable.netfarma_product_error;
					tagTextRessource = R.string.client_product_not_identified;
					tagTextColor = R.color.client_red;
					historyDisabled = true;
				} else {
					if(history.isProcessing()){
						tagImageHolder.resource =R.drawable.netfarma_product_inprogress;
						tagTextRessource = R.string.client_waiting_response;
						tagTextColor = R.color.client_orange;
					}else{
						tagImageHolder.resource = R.drawable.netfarma_product_error;
						tagTextRessource = R.string.client_product_recognition_error;
						tagTextColor = R.color.client_red;
						historyDisabled = true;
					}
				}
			}


		}else {
			if(history.isRecognized()){
				tagImageHolder.resource =R.drawable.netfarma_recipe_identified;
				tagTextRessource = R.string.client_recipe_processed;
				tagTextColor = R.color.client_green;
				resultReady = true;
			}else{
				if(history.isNotRecognized()){
					tagImageHolder.resource =R.drawable.netfarma_recipe_error;
					tagTextRessource = R.string.client_recipe_not_identified;
					tagTextColor = R.color.client_red;
					historyDisabled = true;
				}else{
					if(history.isProcessing() ){
						tagImageHolder.resource =R.drawable.netfarma_recipe_inprogress;
						tagTextRessource = R.string.client_waiting_response;
						tagTextColor = R.color.client_orange;
					}else{
						tagImageHolder.resource =R.drawable.netfarma_recipe_error;
						tagTextRessource = R.string.client_product_recognition_error;
						tagTextColor = R.color.client_red;
						historyDisabled = true;
					}
				}
			}
		}


		tagImageText.setText(tagTextRessource);

		// The color id names a resource XML, parsed here into a ColorStateList; if parsing fails
		// the text keeps its previous color, and the parser is closed in every case.
		XmlResourceParser xml = context.getResources().getXml(tagTextColor);
		try{
			ColorStateList csl = ColorStateList.createFromXml(context.getResources(), xml);
			tagImageText.setTextColor(csl);
		}catch(XmlPullParserException | IOException e){
		}finally{
			xml.close();
		}

		loadAsyncPhoto(tagImageHolder);


		// Copied into final locals so the anonymous listener can capture them.
		final boolean resultReady2 = resultReady;
		final boolean historyDisabled2 = historyDisabled;

		// A fresh listener is set on every bind, so a recycled row never acts on the history it
		// showed before.
		convertView.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (resultReady2) {
					if (history.getType() == SearchType.PRODUCT) {
						ResultTextScreenInfo resultInfo = new ResultTextScreenInfo(UrlResultsUtil.PRP_PHOTO_RESULT, null, history.getResultText());
						// Shows a product result built from the stored result text with the photo
						// result URL; a recipe is handed over as the whole history entry.
						resultInfo.setShowAnimation(1);
						prpController.showResult(resultInfo);
					}
					if (history.getType() == SearchType.RECIPE) {
						prpController.showRecipeResult(history);
					}
				} else if (!historyDisabled2) {
					Toast.makeText(context, context.getString(R.string.client_result_not_ready_yeat_wait), Toast.LENGTH_SHORT)
							.show();
				}
			}
			}
		);

		return convertView;
	}

	/**
	 * Decodes the drawable resource off the main thread and sets it on the holder's ImageView in
	 * onPostExecute, which runs on the main thread.
	 */
	public void loadAsyncPhoto(ImageHolder imageParam) {
		AsyncTask<ImageHolder, Void, Bitmap> taskPhoto = new AsyncTask<ImageHolder, Void, Bitmap>() {
			private ImageHolder imageHolder;
			@Override
			protected Bitmap doInBackground(ImageHolder... params) {
				// The holder is stored on the task so onPostExecute can reach the same ImageView
				// that doInBackground decoded for.
				this.imageHolder = params[0];
				return BitmapFactory.decodeResource(imageHolder.context.getResources(),imageHolder.resource);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				this.imageHolder.imageView.setImageBitmap(result);
			}			
		};

		taskPhoto.execute(imageParam);
	}

	class ImageHolder{
		public Context context;
		public ImageView imageView;
		/**
		 * A drawable resource id; it is set by getView after construction and before
		 * loadAsyncPhoto.
		 */
		public int resource;

		public ImageHolder(Context context, ImageView imageView) {
			super();
			this.context = context;
			this.imageView = imageView;
		}
	}

	class ViewHolder {
		TextView flowDate = null;
		ImageView tagImage = null;
		TextView tagImageText = null;

		private ViewHolder(TextView flowDate, ImageView tagImage, TextView tagImageText) {
			super();
			this.flowDate = flowDate;
			this.tagImage = tagImage;
			this.tagImageText = tagImageText;
		}
	}

}
