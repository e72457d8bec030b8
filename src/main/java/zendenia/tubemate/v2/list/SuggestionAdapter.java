/*
 * Supplies drop-down suggestions for typed text by merging up to one matching site, matching
 * history rows and remote search suggestions. The Filter gathers these on a worker thread, and
 * publishResults swaps in the new list, which getCount, getItem and getView read. Each Suggestion
 * pairs a title with an optional url, and equality on both fields keeps duplicate history rows
 * out.
 */
package zendenia.tubemate.v2.list;

import android.content.Context;
import android.database.Cursor;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.valrolin.download.HttpDownloader;
import com.valrolin.util.Logger;

import zendenia.tubemate.model.AppDatabase;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.v4.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestionAdapter extends BaseAdapter implements Filterable
{
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Replaced as a whole by publishResults; it becomes null after an empty constraint, which the
	 * accessors treat as no rows.
	 */
	private List<Suggestion> suggestions = Collections.synchronizedList(new ArrayList<Suggestion>());
	private HttpDownloader fetcher;
	private Filter filter;
	
	public SuggestionAdapter(Context context) {
		super();
		// Only the application context is kept, while the inflater is obtained from the context
		// passed in.
		this.context = context.getApplicationContext();
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.fetcher = HttpDownloader.createMobileClient();
		this.filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence charSequence) {
				FilterResults results = new FilterResults();
				// A null or empty constraint leaves values null and count 0, so publishResults
				// clears the list.
				if (charSequence != null && !charSequence.equals("")) {
					List<Suggestion> items = new ArrayList<>();
					
					// 사이트,히스토리, 구글검색결과 순으로 조회한다.
					for (int i = 0; i < Sites.siteTable.length; i++) {
						String[] site = Sites.siteTable[i];
						String text = site[1];
						// Only the first site whose text contains the input is added; its url
						// comes from Sites.getUrlTemplate.
						if (text != null && text.contains(charSequence)) {
							items.add(new Suggestion(site[0], Sites.getUrlTemplate(i, 1)));
							break;
						}
					}
					
					AppDatabase db = AppDatabase.getInstance(SuggestionAdapter.this.context);
					Cursor cursor = db.getHistory();
					for(int i=0; i<cursor.getCount(); i++) {
						cursor.moveToPosition(i);
						String title = cursor.getString(cursor.getColumnIndex("title"));
						String url = cursor.getString(cursor.getColumnIndex("url"));
						// Matches the title or url ignoring case, and the loop stops once the list
						// holds 4 entries, counting the site entry.
						if((title != null && title.toLowerCase().contains(((String) charSequence).toLowerCase())) || url.toLowerCase().contains(((String) charSequence).toLowerCase())) {
							Suggestion entry = new Suggestion(title, url);
							if (!items.contains(entry))
							items.add(entry);
						}
						if (items.size() >= 4) {
							break;
						}
					}
					cursor.close();
					
					// Remote suggestions are fetched only when the input does not look like a web
					// URL.
					if (!Patterns.WEB_URL.matcher(charSequence).matches()) {
						String query = null;
						try {
							query = "http://suggestqueries.google.com/complete/search?client=firefox&ds=yt&q="+ URLEncoder.encode((String)charSequence, "utf-8");
							String response = fetcher.getText(query);
							// Keeps the array that starts after the first ",[" and ends before the
							// last "]". For ["cat",["cats","cat tv"]] this yields ["cats","cat
							// tv"], which is then wrapped as the result field of a JSON object.
							response = response.substring(response.indexOf(",[")+1, response.lastIndexOf("]"));
							JSONObject json = new JSONObject("{ \"result\" : "+response+"}");
							JSONArray remoteResults = json.getJSONArray("result");
							for(int i=0; i<remoteResults.length(); i++) {
								String text = remoteResults.get(i).toString();
								// Remote entries have no url and are added until the list reaches
								// 10; any failure is logged and the local matches are still
								// published.
								items.add(new Suggestion(text, null));
								if(items.size() >= 10)
									break;
							}
						} catch (Exception e) {
							Logger.logErrorMessage(query, e);
						}
					}
					results.values = items;
					results.count = items.size();
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence charSequence, FilterResults results) {
				suggestions = (List<Suggestion>)results.values;
				notifyDataSetChanged();
			}
		};
	}
	
	/**
	 * Drops the context, inflater and filter references; getFilter returns null afterwards.
	 */
	public void release() {
		context = null;
		inflater = null;
		filter = null;
	}
	
	@Override
	public int getCount() {
		return suggestions == null ? 0 : suggestions.size();
	}

	  @Override
	public Object getItem(int position) {
		// A null list or an out-of-range position returns null instead of throwing.
		if (suggestions == null || suggestions.size() <= position) {
			return null;
		}
		try {
			return suggestions.get(position);
		}catch (IndexOutOfBoundsException e) {
			Logger.logError(e);
		}
		return null;
	}

	  @Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is replaced.
		return position;
	}

	  @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView != null){
			view = convertView;
		} else {
			view = inflater.inflate(R.layout.v3_url_dropdown, parent, false);
		}
		// A position beyond the current list returns the view without filling in its text.
		if (suggestions != null && suggestions.size() > position) {
			Suggestion s = suggestions.get(position);
			((TextView)view.findViewById(R.id.suggestion_title)).setText(s.title);
			((TextView)view.findViewById(R.id.suggestion_desc)).setText(s.url);
		}
		return view;
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	
	public static class Suggestion {
		public String title;
		public String url;
		
		public Suggestion(String title, String url) {
			super();
			this.title = title;
			this.url = url;
		}

		@Override
		public String toString() {
			// Filter.convertResultToString uses toString by default, so choosing an entry yields
			// its url, or its title when it has no url.
			return url != null ? url : title;
		}

		@Override
		public boolean equals(Object o) {
			// Two suggestions are equal when their titles match and their urls match, where two
			// nulls count as a match.
			if (o == null || !(o instanceof Suggestion)) {
				return false;
			} else {
				Suggestion s = (Suggestion)o;
				return (title == null ? s.title == null : title.equals(s.title)) &&
						(url == null ? s.url == null : url.equals(s.url));
			}
		}
		
	}
}
