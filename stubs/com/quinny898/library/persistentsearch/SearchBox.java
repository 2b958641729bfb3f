// Replacement for the persistent-search library's SearchBox (not served by any registry): a plain
// search bar usable from XML. Closed, it shows the menu button, the logo text and the microphone;
// opened (a tap on the logo, or toggleSearch), it shows a text field and the suggestions that match
// the text by title or tag. The keyboard's search action closes it and reports the search; a tap on a
// suggestion closes it and reports the result. For a test: the field has the tag "search_text" and
// the list "search_results" (findViewWithTag).
package com.quinny898.library.persistentsearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SearchBox extends LinearLayout {

    /** Request code of the speech recognition started by the microphone. */
    public static final int VOICE_RECOGNITION_CODE = 1234;

    public interface MenuListener {
        void onMenuClick();
    }

    public interface SearchListener {
        void onSearchOpened();

        void onSearchClosed();

        void onSearchTermChanged(String term);

        void onSearch(String searchTerm);

        void onResultClick(SearchResult result);

        void onSearchCleared();
    }

    private final List<SearchResult> searchables = new ArrayList<SearchResult>();
    private TextView logo;
    private EditText searchText;
    private ImageButton micButton;
    private ListView resultsList;
    private ArrayAdapter<SearchResult> resultsAdapter;
    private MenuListener menuListener;
    private SearchListener searchListener;
    private Activity voiceActivity;
    private boolean searchOpen;

    public SearchBox(Context context) {
        super(context);
        init(context);
    }

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageButton menuButton = new ImageButton(context);
        menuButton.setImageResource(android.R.drawable.ic_menu_more);
        menuButton.setContentDescription("Menu");
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuListener != null) {
                    menuListener.onMenuClick();
                }
            }
        });
        bar.addView(menuButton);

        LayoutParams fill = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        logo = new TextView(context);
        logo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSearch();
            }
        });
        bar.addView(logo, fill);

        searchText = new EditText(context);
        searchText.setTag("search_text");
        searchText.setSingleLine(true);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setVisibility(GONE);
        searchText.addTextChangedListener(new TextWatcher() {
            private boolean wasEmpty = true;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                wasEmpty = s.length() == 0;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showResults();
                if (searchListener != null) {
                    searchListener.onSearchTermChanged(s.toString());
                    if (s.length() == 0 && !wasEmpty) {
                        searchListener.onSearchCleared();
                    }
                }
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    String term = searchText.getText().toString();
                    closeSearch();
                    if (searchListener != null) {
                        searchListener.onSearch(term);
                    }
                    return true;
                }
                return false;
            }
        });
        bar.addView(searchText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        micButton = new ImageButton(context);
        micButton.setImageResource(android.R.drawable.ic_btn_speak_now);
        micButton.setContentDescription("Voice search");
        micButton.setVisibility(GONE);
        micButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                voiceActivity.startActivityForResult(intent, VOICE_RECOGNITION_CODE);
            }
        });
        bar.addView(micButton);

        resultsAdapter = new ArrayAdapter<SearchResult>(context, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setCompoundDrawablesWithIntrinsicBounds(getItem(position).icon, null, null, null);
                return row;
            }
        };
        resultsList = new ListView(context);
        resultsList.setTag("search_results");
        resultsList.setAdapter(resultsAdapter);
        resultsList.setVisibility(GONE);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchResult result = resultsAdapter.getItem(position);
                closeSearch();
                if (searchListener != null) {
                    searchListener.onResultClick(result);
                }
            }
        });
        addView(resultsList, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setLogoText(String text) {
        logo.setText(text);
    }

    public void setLogoTextColor(int color) {
        logo.setTextColor(color);
    }

    /** Shows the microphone; it starts speech recognition for a result on the given activity. */
    public void enableVoiceRecognition(Activity activity) {
        voiceActivity = activity;
        micButton.setVisibility(VISIBLE);
    }

    public void setMenuListener(MenuListener listener) {
        menuListener = listener;
    }

    public void setSearchListener(SearchListener listener) {
        searchListener = listener;
    }

    public void addSearchable(SearchResult result) {
        searchables.add(result);
        showResults();
    }

    public void clearSearchable() {
        searchables.clear();
        showResults();
    }

    public void toggleSearch() {
        if (searchOpen) {
            closeSearch();
        } else {
            openSearch();
        }
    }

    /** Puts the text in the field, opening the search first if it is closed. */
    public void populateEditText(String text) {
        if (!searchOpen) {
            openSearch();
        }
        searchText.setText(text);
        searchText.setSelection(searchText.getText().length());
    }

    private void openSearch() {
        searchOpen = true;
        logo.setVisibility(GONE);
        searchText.setVisibility(VISIBLE);
        resultsList.setVisibility(VISIBLE);
        searchText.requestFocus();
        showResults();
        if (searchListener != null) {
            searchListener.onSearchOpened();
        }
    }

    private void closeSearch() {
        searchOpen = false;
        logo.setVisibility(VISIBLE);
        searchText.setVisibility(GONE);
        resultsList.setVisibility(GONE);
        if (searchListener != null) {
            searchListener.onSearchClosed();
        }
    }

    /** Fills the list with the searchables that match the text now in the field. */
    private void showResults() {
        String term = searchText.getText().toString().trim();
        resultsAdapter.clear();
        for (SearchResult result : searchables) {
            if (term.isEmpty() || result.matches(term)) {
                resultsAdapter.add(result);
            }
        }
    }
}
