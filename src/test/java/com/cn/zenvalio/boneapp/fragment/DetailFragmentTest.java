/*
 * Checks that DetailFragment, hosted in LauncherActivity through the intent's "class" extra, shows
 * a model's name, its spec line and a two-row table.
 */
package com.cn.zenvalio.boneapp.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.activity.LauncherActivity;
import com.cn.zenvalio.boneapp.model.Model3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailFragmentTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheModelsNameSpecAndRows() {
        Model3D model = new Model3D();
        model.setName("锁定钢板");
        Bundle data = new Bundle();
        data.putSerializable("data", model);
        // "class" names the fragment for the launcher to show, and "data" carries the model inside
        // a bundle under the same key; the fragment is then found by its simple class name as tag.
        Intent intent = new Intent().putExtra("class", DetailFragment.class.getName()).putExtra("data", data);

        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();

        View view = activity.getSupportFragmentManager().findFragmentByTag("DetailFragment").getView();
        assertEquals("锁定钢板", text(view, R.id.title));
        // The model sets only its name; the expected spec text and rows are what the screen shows
        // for such a model.
        assertEquals("配合：1.5mm皮质骨螺钉", text(view, R.id.text));
        RecyclerView rows = view.findViewById(R.id.recyclerView);
        // getChildAt works because setup ran a layout pass, so both rows are attached as child
        // views.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("类别", text(rows.getChildAt(0), R.id.title));
        assertEquals("aaaa", text(rows.getChildAt(0), R.id.text));
        assertEquals("材质", text(rows.getChildAt(1), R.id.title));
        assertEquals("A", text(rows.getChildAt(1), R.id.text));
    }
}
