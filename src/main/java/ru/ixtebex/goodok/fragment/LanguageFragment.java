/*
 * Lets the user switch the app between Ukrainian and Russian. onCreateView wires the two rows to
 * selectUa and selectRu, then calls selectLang with the stored language so the check mark matches
 * the saved choice each time the screen opens. Every change goes through selectLang: it toggles
 * the check marks, applies and saves the locale, empties the categories cache, and re-sets the
 * visible texts of this screen and of the host MainActivity.
 */
package ru.ixtebex.goodok.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.ixtebex.goodok.App;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.util.CategoriesStorage;
import ru.ixtebex.goodok.util.FontFactory;
import ru.ixtebex.goodok.util.Lang;
import ru.ixtebex.goodok.util.PreferencesAdapter;
import ru.ixtebex.goodok.util.Utils;

public class LanguageFragment extends SlideMenuFragment {

    private View imgUa;
    private View imgRu;
    private TextView txtUa;
    private TextView txtRu;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lang, container, false);
        view.findViewById(R.id.lang_ua).setOnClickListener(this::selectUa);
        view.findViewById(R.id.lang_ru).setOnClickListener(this::selectRu);
        imgUa = view.findViewById(R.id.select_ua);
        imgRu = view.findViewById(R.id.select_ru);
        txtUa = (TextView) view.findViewById(R.id.txt_ua);
        txtRu = (TextView) view.findViewById(R.id.txt_ru);
        selectLang(PreferencesAdapter.getLang(getContext()));
        return view;
    }

    private void selectLang(Lang lang) {
        imgUa.setVisibility(lang == Lang.UA ? View.VISIBLE : View.GONE);
        imgRu.setVisibility(lang == Lang.RU ? View.VISIBLE : View.GONE);

        // The locale is applied to this fragment's context and to the application context, so
        // strings read through either one follow the new language.
        Utils.selectLocale(getContext(), lang);
        Utils.selectLocale(App.getContext(), lang);
        PreferencesAdapter.setLang(getContext(), lang);

        CategoriesStorage.getInstance().clear();
        //update activity
        txtUa.setText(R.string.ukrainian);
        txtRu.setText(R.string.russian);
        ((TextView) getMainActivity().findViewById(R.id.logout)).setText(R.string.logout);
        ((TextView) getMainActivity().findViewById(R.id.menu_close)).setText(R.string.close);
        ((TextView) getMainActivity().findViewById(R.id.title)).setText(R.string.lang_caps);
        ((TextView) getMainActivity().findViewById(R.id.title)).setTypeface(FontFactory.REGULAR);
        // Each FragmentType carries its menu button id and title string, so every menu entry is
        // relabelled from its own resource.
        for (MainActivity.FragmentType fragmentType : MainActivity.FragmentType.values()) {
            Button btn = (Button) getMainActivity().findViewById(fragmentType.menuButtonRes);
            btn.setText(fragmentType.titleActionBarStringRes);
        }
    }

    final void selectRu(View view) {
        selectLang(Lang.RU);
    }

    final void selectUa(View view) {
        selectLang(Lang.UA);
    }
}
