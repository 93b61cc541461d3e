/*
 * Shows a group title and the products passed in through the fragment arguments as a list, where
 * each row can put its product into the local cart. Each row shows the product's name, price, HTML
 * benefit text and image, and has two buttons that both call addCart; the pay button also opens
 * the cart screen afterwards. addCart converts the product to a CartItem and saves it only if no
 * row with the same id2 exists for LoginFragment.member_id. After a new save, the cart button and
 * badge in the host activity are refreshed from a fresh count that is stored in
 * CommonUtillity.CartBadges.
 */
package com.ralvador.hk.product;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.ralvador.hk.AbstractFragment;
import com.ralvador.hk.AppController;
import com.ralvador.hk.R;
import com.ralvador.hk.Utils.FragmentHelper;
import com.ralvador.hk.Utils.LogUtil;
import com.ralvador.hk.Utils.TraceUtil;
import com.ralvador.hk.cart.CartMainFragment;
import com.ralvador.hk.dbdata.CartItem;
import com.ralvador.hk.dbdata.Database;
import com.ralvador.hk.dbdata.ProductItem;
import com.ralvador.hk.login.LoginFragment;
import com.ralvador.hk.taker.CommonUtillity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ProductSuggestDetailFragment extends AbstractFragment implements View.OnClickListener { 
	private ListView lv_suggeest_detail;
	private AppAdapter mAdapter;
	private LayoutInflater inflater; 
	private ImageView iv_mealplan;
	/**
	 * Replaced by the argument list in initView; the empty initial list is kept only when the
	 * fragment has no arguments.
	 */
	private ArrayList<ProductItem> list = new ArrayList<ProductItem>();
	private TextView tx_group_name;
	
	@SuppressWarnings("static-access")
	public static Fragment newInstance(Context context, ArrayList<ProductItem> list, String name) {
		Fragment f = new ProductSuggestDetailFragment();
		Bundle bundle = new Bundle(); 
		bundle.putSerializable("list", list);
		bundle.putString("name", name);
		f.setArguments(bundle);
		return f;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_product_suggest_detail, null);
		TraceUtil.sendScreenToAnalytics((AppController)getActivity().getApplication(), "Tracking_Supplement_Details");
		this.inflater = inflater;
		initView(root);
		setListener();
		return root;
	}

	private void setListener() {
		
	}

	private void initView(ViewGroup root) {
		lv_suggeest_detail  = (ListView) root.findViewById(R.id.lv_suggeest_detail);
		tx_group_name  = (TextView) root.findViewById(R.id.tx_group_name);
		// Without arguments no adapter is set and the ListView stays empty.
		if(getArguments() != null){
			String name = getArguments().getString("name");
			// A null or empty name leaves whatever text the layout gives tx_group_name.
			if(name != null && !name.equals("")){
				tx_group_name.setText(name);
			}
			list = (ArrayList<ProductItem>) getArguments().getSerializable("list");
			for(ProductItem item : list){
				LogUtil.w("数据————",item.id2);
			}
			// The adapter is only attached when at least one product was passed.
			if (list.size() > 0) {
				mAdapter = new ProductSuggestDetailFragment.AppAdapter(getActivity(),list);
				lv_suggeest_detail.setAdapter(mAdapter);
				// Runs after setAdapter because it sizes the ListView from the rows the adapter
				// now supplies.
				CommonUtillity.setListViewHeightBasedOnChildren(lv_suggeest_detail);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		
		}
	}
	
	/**
	 * Reads rows straight from the list it was given by position; getItem returns null, so nothing
	 * should rely on it for the product.
	 */
	class AppAdapter extends BaseAdapter implements android.widget.AdapterView.OnItemClickListener {
		private Context context;
		private ArrayList<ProductItem> list = new ArrayList<ProductItem>();
		private LayoutInflater mInflater;
		public AppAdapter(Context context, ArrayList<ProductItem> list) {
			this.context = context;
			this.list = list;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public ApplicationInfo getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are looked up once per new row and kept in a ViewHolder tag, so recycled rows
			// skip findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.fragment_product_suggest_details_item, null);

				holder = new ViewHolder();
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
				holder.iv_addtocart = (ImageView) convertView.findViewById(R.id.iv_addtocart);
				holder.iv_pay = (ImageView) convertView.findViewById(R.id.iv_pay);
				holder.tx_name = (TextView) convertView.findViewById(R.id.tx_name);
				holder.tx_price = (TextView) convertView.findViewById(R.id.tx_price);
				holder.tx_benifit = (TextView) convertView.findViewById(R.id.tx_benifit);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ProductItem item = list.get(position);
			if(item != null){
				// A null or empty field leaves that view's current text unchanged.
				if(item.name != null && !item.name.equals("")){
					holder.tx_name.setText(item.name);
				}
				if(item.price != null && !item.price.equals("")){
					// The price is shown as given with a prefix, e.g. "128" becomes "HK$128".
					holder.tx_price.setText("HK$" + item.price);
				}
				if(item.benefits != null && !item.benefits.equals("")){
					// Benefits are parsed as HTML, so tags in the text become formatting.
					holder.tx_benifit.setText(Html.fromHtml(item.benefits));
				}
				if(item.mediaLib != null && !item.mediaLib.equals("")){
					ImageLoader imageLoader= AppController.getInstance().getImageLoader();
					// Volley loads the image into iv_img; the zero resource ids mean no
					// placeholder or error image is set.
					imageLoader.get(item.mediaLib, ImageLoader.getImageListener(holder.iv_img, 0, 0));					
				} 
				
				// Listeners are set again on every getView so a recycled row's buttons act on the
				// product now at this position.
				holder.iv_addtocart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addCart(item);
					}
				});
			}
			holder.iv_pay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 变成购物车状态
					addCart(item);
					// addCart saves synchronously, so a new cart row is already stored when the
					// cart screen opens; the cart opens even when the product was already in it.
					go2Cart();
				}
			});
			return convertView;
		}
		
		private void go2Cart() {
			FragmentHelper.startSlideFragment(getActivity(), CartMainFragment.newInstance(getActivity()));
		}
		
		/**
		 * false hides both the cart button and the badge; true recounts first and shows the badge
		 * only when the count is above zero. Both views are looked up in the host activity, not in
		 * this fragment's layout.
		 */
		public void setCartView(boolean isShow){//false 不显示购物车
			getCartBadgesCount();
			if(isShow){
				getActivity().findViewById(R.id.btnMenu_cart).setVisibility(View.VISIBLE);
				if(CommonUtillity.CartBadges > 0){
					getActivity().findViewById(R.id.cart_count).setVisibility(View.VISIBLE);
					TextView counts = (TextView) getActivity().findViewById(R.id.cart_count);
					counts.setText("" + CommonUtillity.CartBadges);
				} else {
					getActivity().findViewById(R.id.cart_count).setVisibility(View.GONE);
				}
			} else {
				getActivity().findViewById(R.id.btnMenu_cart).setVisibility(View.GONE);
				getActivity().findViewById(R.id.cart_count).setVisibility(View.GONE);
			}
		}
		/**
		 * Counts the CartItem rows for the current member; on SQLException CartBadges keeps its
		 * previous value.
		 */
		private void getCartBadgesCount() {
			try {
				List<Database> list = Database.getDatas(getActivity(), CartItem.class, "member_id",  LoginFragment.member_id); 
				CommonUtillity.CartBadges = list.size();
				LogUtil.w(" 产品的数量  === ",""+CommonUtillity.CartBadges );
			} catch (SQLException e) {
				e.printStackTrace();
			} 
		}
		private void addCart(ProductItem item) {
			LogUtil.w("-----","添加" +item.id2);
			if(item != null){
				CartItem c = CommonUtillity.setCartItemData(item,0);
				LogUtil.w("-----","0000" +(c==null));
				// A product that yields no id2 is dropped without any message.
				if(c.id2 == null || c.id2.equals("")){
					return;
				}
				LogUtil.w("-----","11111");
				try {
					// Matching on both id2 and member_id keeps at most one cart row per product
					// for each member; a match shows the addedCart toast and saves nothing.
					List<Database> temp = Database.getDatass(getActivity(), CartItem.class, "id2", c.id2,"member_id",LoginFragment.member_id); 
					LogUtil.w("-----","2222");
					if(temp==null ||temp.size() <= 0){
						LogUtil.w("-----","4444");
						Database.saveData(getActivity(), CartItem.class,c);
						Toast.makeText(getActivity(),getString(R.string.add_cart_success), Toast.LENGTH_SHORT).show();
						// The badge is only refreshed after a new row is saved.
						setCartView(true);
					}else{
						LogUtil.w("-----","3333");
						Toast.makeText(getActivity(), R.string.addedCart, Toast.LENGTH_SHORT).show();
					}
				} catch (SQLException e) {
					LogUtil.w("SQLException__",e.getMessage());
					e.printStackTrace();
				}
				
			} else {
				LogUtil.w("-----","5555");						
				Toast.makeText(getActivity(), getString(R.string.add_cart_error), Toast.LENGTH_SHORT).show();
			}
		}

		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		}

		class ViewHolder {
			ImageView iv_img,iv_pay,iv_addtocart;
			TextView tx_name,tx_price,tx_benifit;
		}
	}
	
}
