/*
 * Shows the relatives and friends linked to the baby passed in the intent, loaded from the
 * server's family list for that baby's id. One list instance is shared by the adapter, the click
 * handlers and the result handling: freshRelationListView refills it, and results from the detail
 * screen edit it by position. The add button passes the ids of current members on to the add
 * screen, and the invite row opens the invitation screen.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.adapter.BabyRelationListAdapter;
import com.selbenia.bb.model.Baby;
import com.selbenia.bb.model.Relation;
import com.selbenia.bb.model.User;
import com.selbenia.bb.service.ServiceFactory;
import com.selbenia.bb.service.UserService;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;

import java.util.ArrayList;
import java.util.List;

public class BabyRelationListActivity extends BaseActivity {
	private Context context;
	private ImageView back;
	private ImageView add;
	private LinearLayout invite;
	private TextView title;
	private List<Relation> relationList;
	private Baby baby;
	private ListView relationListView;
	private BabyRelationListAdapter babyRelationListAdapter;
	private HttpRequest httpRequest;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baby_relation_list);
		context = this;
		httpRequest = new HttpRequest(context);
		
		// The "baby" extra is required, because the title and every list request read it, so a
		// missing extra fails on first use.
		baby = getIntent().getParcelableExtra("baby");
		
		
		// This list is created empty before the adapter, so the adapter and every handler share
		// this one instance. It is only cleared, filled or edited in place and is never
		// reassigned.
		relationList = new ArrayList<Relation>();
		
		 
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		title = (TextView)findViewById(R.id.title);
		title.setText(baby.getUsername() + "的亲友");
		
		add = (ImageView)findViewById(R.id.add);
		add.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Builds placeholder users that carry only each relation's uid as their id, so the
				// add screen gets the members already linked. An empty relation list gives it an
				// empty list.
				List<User> existUserList = new ArrayList<User>();
				for(Relation relation : relationList){
					User user = new User();
					user.setId(relation.getUid());
					existUserList.add(user);
				}
				Intent intent = new Intent(context,BabyRelationAddActivity.class);
				// The cast holds because existUserList was built as an ArrayList.
				intent.putParcelableArrayListExtra("existUserList", (ArrayList<? extends Parcelable>) existUserList);
				intent.putExtra("baby", baby);
				startActivity(intent);
			}
			
		});
		
		invite = (LinearLayout)findViewById(R.id.invite);
		invite.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(context, InvitationActivity.class);
				startActivity(intent);
				
			}
		});
		relationListView = (ListView)findViewById(R.id.relation);
		
		
		
		
			babyRelationListAdapter = new BabyRelationListAdapter(context,this,relationList);
			relationListView.setAdapter(babyRelationListAdapter);
			
			relationListView.setOnItemClickListener(new OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					 // Request code 1 plus the row's position let onActivityResult map the detail
					 // screen's result back to this row.
					 Intent intent = new Intent(context,BabyRelationDetailActivity.class);
					 intent.putExtra("relation", relationList.get(position));
					 intent.putExtra("position", position);
					 intent.putExtra("isEdit", true);
					 startActivityForResult(intent, 1);
				}
				
				
			});
		
		// Loads the list once on creation. It is reloaded again on a new intent or when the detail
		// screen returns without a result.
		freshRelationListView();
		
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 edits the row at the returned position. Result code 2 is passed up to this
		// screen's caller, and this screen closes. Without a result the detail may still have
		// switched rights on the server, so the list is reloaded.
		if (requestCode == 1 && resultCode == 1) {
			boolean isDelete = data.getBooleanExtra("isDelete",false);
			if(isDelete){
				// The position defaults to 0, so a result without it removes or replaces the first
				// row.
				relationList.remove(data.getIntExtra("position",0));
				babyRelationListAdapter.notifyDataSetChanged();
			}else{
				relationList.set(data.getIntExtra("position",0),(Relation)data.getParcelableExtra("relation"));
				babyRelationListAdapter.notifyDataSetChanged();
			}
		}else if (requestCode == 1 && resultCode == 2) {
			   setResult(2);
			   finish();
		}else if (requestCode == 1 && resultCode == RESULT_CANCELED) {
			freshRelationListView();
		}else if (requestCode == 3) {
			System.out.println("短信回调");
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		 freshRelationListView();
	}
	
	private void freshRelationListView(){
		showProgressDialog(null, "正在查询亲友信息");
		// Posts the baby's id as "bid". The progress dialog shown above is closed only inside
		// onResponse.
		httpRequest.post(App.HTTP_HOST + "/family/list", ImmutableMap.of("bid",baby.getId()), new ObjectListener<List<Relation>>(){
			@Override
			public void onResponse(List<Relation> response){
				if(relationList.size() > 0){
					relationList.clear();
				}
				relationList.addAll(response);
				
				UserService userService = ServiceFactory.create(UserService.class);
				int index = 0;
				int i = 0;
				// the server's username is the relation role; show the local contact name (or "me") instead
				for(Relation relation:relationList){
					// Copies the server's username into role before the loop overwrites username
					// below.
					String role = relation.getUsername();
					relation.setRole(role);
					
					if(relation.getUid().equals(App.getApp().getPhone())){
						relation.setUsername("我");
						// index stays 0 when no uid matches the phone, so the move below leaves
						// the order as it is. For example, with the current user at index 2 in [a,
						// b, me], the list becomes [me, a, b].
						index = i;
					}else{
						User user = userService.getLocalContact(context,relation.getUid());
						if(user!=null){
							relation.setUsername(user.getUsername());
						}
					}
					++i;
				}
				// move the current user to the top of the list (an empty list has no one to move)
				if(!relationList.isEmpty()){
					Relation me = relationList.get(index); 
					relationList.remove(index);
					relationList.add(0,me);
				}
				// Redraws only after the names and the order are final.
				babyRelationListAdapter.notifyDataSetChanged();
				closeProgressDialog();
				
		 }});
	}
}
