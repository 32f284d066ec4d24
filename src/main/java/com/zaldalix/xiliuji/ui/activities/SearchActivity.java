/*
 * Runs the school search screen, which pairs a local HTML page in a WebView with a native text box
 * and a suggestion ListView. Each edit to the text box sends an HTTP request for school
 * suggestions. Replies fill mAutoPromotes, which AutoSchoolAdapter renders. Confirming a keyword
 * starts SearchResultActivity and stores the keyword through SearchProcessor. Saved history is
 * pushed into the page as a javascript: URL when it finishes loading and again on restart, and
 * page scripts call back through SearchJsInterface to search, open a school or delete history.
 */
package com.zaldalix.xiliuji.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltador.android.core.BaseActivity;
import com.zaltador.android.tools.Loger;
import com.zaltador.helper.customview.SubTitleBar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.processor.SearchProcessor;
import com.zaldalix.xiliuji.processor.URLManager;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {

  private SubTitleBar mTitleBar;
  private EditText mSearchEdit;
  private TextView mConfirmBtn;
  private WebView mWebview;
  private ListView mAutoSchoolList;
  private AutoSchoolAdapter mAdapter;
  /**
   * Shared by the suggestion HTTP callback, which refills it with at most 10 entries, and by
   * AutoSchoolAdapter, which reads it for every row.
   */
  private List<AutoSchoolMeta> mAutoPromotes;

  /**
   * Loaded in place of the page whenever the WebView reports a load error.
   */
  protected final String WEB_ERROR_URL = "file:///android_asset/error.html";
  private final WebViewClient mWebViewClient = new WebViewClient() {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return SearchActivity.this.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Marks that loading has ended; the error path sets it too.
      isLoadEnd = true;
      // History is sent only after the page has finished, so the page's setHistory function
      // already exists when the script runs.
      mWebview.loadUrl(buildHistoryScript());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      view.loadUrl(WEB_ERROR_URL);
      isLoadEnd = true;
    }
  };
  /**
   * Raw history text from SearchProcessor, used as the body of a JSON array by buildHistoryScript.
   */
  public String mInitData;

  public boolean isLoadEnd = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search);
    initView();
    initData();
    initListener();
  }

  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // History is read again on restart, so keywords added before leaving the screen (for example
    // just before SearchResultActivity opened) appear when the user comes back.
    mWebview.getSettings().setJavaScriptEnabled(true);
    mInitData = SearchProcessor.getInstance().getSearchHistory();
    mWebview.loadUrl(buildHistoryScript());
  }

  /**
   * Wraps the history text in brackets and parses it. For example, "a","b" becomes ["a","b"] and
   * then javascript:setHistory(["a","b"]). Text that does not parse yields setHistory([]).
   */
  private String buildHistoryScript() {
    JSONArray history;
    try {
      history = new JSONArray("[" + mInitData + "]");
    } catch (JSONException e) {
      history = new JSONArray();
    }
    return "javascript:setHistory(" + history.toString() + ")";
  }

  private void initView() {
    mTitleBar = (SubTitleBar) findViewById(R.id.mega_search_title);
    mTitleBar.setTitleText("搜索学校", "#484848", 18);
    mTitleBar.setLeftButtonImage(R.drawable.cancel_btn);
    mTitleBar.getLeft_button().setVisibility(View.VISIBLE);

    mSearchEdit = (EditText) findViewById(R.id.search_edit);
    mConfirmBtn = (TextView) findViewById(R.id.search_confirm_btn);

    mAutoSchoolList = (ListView) findViewById(R.id.auto_school_list);

    mWebview = (WebView) findViewById(R.id.search_webview);
    mWebview.getSettings().setJavaScriptEnabled(true);
    mWebview.setSaveEnabled(false);
    mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    mWebview.setHorizontalScrollBarEnabled(false);
    mWebview.setBackgroundColor(0xffffffff);
  }

  private void initData() {
    mWebview.setWebViewClient(mWebViewClient);
    mWebview.loadUrl("file:///android_asset/web/template/activity_search.html");
    // Page scripts reach SearchJsInterface through the name "zaldalix".
    mWebview.addJavascriptInterface(new SearchJsInterface(), "zaldalix");
    // Read here and used later by onPageFinished; the page may not have loaded yet at this point.
    mInitData = SearchProcessor.getInstance().getSearchHistory();

    mAutoPromotes = new ArrayList<AutoSchoolMeta>();
    mAdapter = new AutoSchoolAdapter();
    mAutoSchoolList.setAdapter(mAdapter);
  }

  private void initListener() {
    mTitleBar.setLeftButtonOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });

    mConfirmBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The text is trimmed, so input made only of spaces gets the toast instead of a search.
        String keyword = mSearchEdit.getText().toString().trim();
        if (!keyword.equals("")) {
          doSearch(keyword);
          if (!keyword.equals("")) {
            SearchProcessor.getInstance().addHistory(keyword);
          }
        } else {
          showToast("您还没有输入搜索内容", Toast.LENGTH_SHORT);
        }

      }
    });

    mAutoSchoolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AutoSchoolMeta meta = (AutoSchoolMeta) parent.getAdapter().getItem(position);
        // getItem returns null for positions outside the list. Entries whose id was missing parse
        // as 0 and are ignored here.
        if (meta != null && meta.id > 0) {
          Intent intent = new Intent(SearchActivity.this, SchoolDetailWebActivity.class);
          intent.putExtra("KEY_SCHOOL_URI", meta.uri);
          startActivity(intent);
        }
      }
    });


    mSearchEdit.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Every non-empty edit sends its own request, using the untrimmed text.
        if (s != null && !s.toString().equals("") && s.toString().length() >= 1) {
          // The text is captured when the request is sent so the reply can be checked for
          // staleness later.
          final String query = s.toString();
          AsyncHttpClient httpClient = new AsyncHttpClient();
          httpClient.get(SearchActivity.this, URLManager.getAutoSchoolUrl(s.toString()),
              new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                  Loger.d(responseString);
                  // Drops replies for older text. Typing "ab" and then "abc" sends two requests;
                  // if the "ab" reply comes back after the box reads "abc", it is ignored and
                  // cannot overwrite newer suggestions.
                  if (!query.equals(mSearchEdit.getText().toString())) {
                    return;
                  }
                  try {
                    JSONObject response = new JSONObject(responseString);
                    // Only code 0 with a data array is used. Any other reply, like a failure,
                    // leaves the current list as it is.
                    if (response.optInt("code", -1) == 0
                        && response.optJSONArray("data") != null) {
                      JSONArray schoolArray = response.optJSONArray("data");
                      if (schoolArray != null && schoolArray.length() > 0) {
                        mAutoPromotes.clear();
                        // Shows at most 10 suggestions. Null elements are skipped, so fewer may
                        // appear.
                        for (int i = 0; i < 10 && i < schoolArray.length(); i++) {
                          JSONObject object = schoolArray.optJSONObject(i);
                          if (object != null) {
                            AutoSchoolMeta meta = new AutoSchoolMeta();
                            meta.id = object.optInt("id");
                            meta.uri = object.optString("uri");
                            meta.name = object.optString("name");
                            mAutoPromotes.add(meta);
                          }
                        }
                        mAutoSchoolList.setVisibility(View.VISIBLE);
                        mAdapter.notifyDataSetChanged();
                      } else {
                        // An empty data array hides the list but keeps the previous entries in
                        // mAutoPromotes.
                        mAutoSchoolList.setVisibility(View.GONE);
                      }
                    }
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                  Loger.d(responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBytes,
                    Throwable throwable) {

                }
              });
        } else if (s.toString().equals("")) {
          // Clearing the box empties the backing list before notifying, so the adapter reports
          // zero rows.
          mAutoPromotes.clear();
          mAdapter.notifyDataSetChanged();
          mAutoSchoolList.setVisibility(View.GONE);
        }
      }
    });

    mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int act, KeyEvent event) {
        String keyword = mSearchEdit.getText().toString().trim();
        // Only the Done action is handled. Returning false for other actions leaves them to
        // default handling.
        if (act == EditorInfo.IME_ACTION_DONE) {
          if (!keyword.equals("")) {
            //隐藏键盘
            InputMethodManager imm =
                (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the result screen opens.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            doSearch(keyword);
            SearchProcessor.getInstance().addHistory(keyword);
            return true;
          } else {
            showToast("您还没有输入搜索内容", Toast.LENGTH_SHORT);
            return false;
          }
        }
        return false;
      }
    });
  }

  /**
   * Starts SearchResultActivity for the keyword. Null or empty keywords, which page scripts can
   * pass, start nothing.
   */
  private void doSearch(String keyword) {

    if (keyword != null && !keyword.equals("")) {
      Intent intent = new Intent(this, SearchResultActivity.class);
      intent.putExtra("KEY_LOOKUP_KEYWORD", keyword);
      startActivity(intent);
    }
  }

  /**
   * Methods here are called from page scripts on a WebView thread, not the main thread. They only
   * start activities or call SearchProcessor.
   */
  private class SearchJsInterface {

    @JavascriptInterface
    public void startSearch(String keyword) {
      doSearch(keyword);
    }

    @JavascriptInterface
    public void startHotWord(String schoolUri) {
      try {
        Intent intent = new Intent(SearchActivity.this, SchoolDetailWebActivity.class);
        intent.putExtra("KEY_SCHOOL_URI", schoolUri);
        startActivity(intent);
      } catch (Exception e) {
        Loger.e("startHotWord.Exception", e);
      }
    }

    @JavascriptInterface
    public void deleteHistory(String history) {
      // Only the stored history changes here; the page is not sent a new setHistory script from
      // this method.
      SearchProcessor.getInstance().deleteHistory(history);
    }

    @JavascriptInterface
    public void deleteAllHistory() {
      SearchProcessor.getInstance().deleteAllHistory();
    }
  }

  /**
   * Returning false lets the WebView load every URL itself.
   */
  private boolean shouldOverrideUrlLoading(WebView view, String url) {
    return false;
  }

  private AsyncHttpClient httpClient = new AsyncHttpClient();

  /**
   * One suggestion row parsed from the reply. Missing fields become 0 or an empty string through
   * optInt and optString.
   */
  private class AutoSchoolMeta implements Serializable {

    public int id;
    public String name;
    public String uri;
  }

  private class AutoSchoolAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    public AutoSchoolAdapter() {
      inflater = LayoutInflater.from(SearchActivity.this);
    }

    @Override
    public int getCount() {
      // Null or empty backing data gives zero rows.
      return mAutoPromotes != null && mAutoPromotes.size() > 0 ? mAutoPromotes.size() : 0;
    }

    @Override
    public AutoSchoolMeta getItem(int position) {
      // Returns null for any position past the end, and callers have to allow for this.
      return mAutoPromotes != null
          && mAutoPromotes.size() > 0
          && mAutoPromotes.size() > position ? mAutoPromotes.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      View codeView = convertView;
      // Reuses the recycled row when there is one, and inflates a new one only otherwise.
      if (codeView == null) {
        codeView = inflater.inflate(R.layout.view_search_auto_complete, null);
      }

      TextView autoTextView = (TextView) codeView.findViewById(R.id.auto_complete_text);
      // getItem is non-null here because the list only asks for positions below getCount.
      autoTextView.setText(getItem(position).name);

      return codeView;
    }

  }

}
