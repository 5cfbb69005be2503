/*
 * Maps a preference entry to a screen: the dialog click path looks the entry up by position, the
 * game path by id, and redirectActivity then opens either the change-password screen or a web page
 * in PlatformActivity. The adapter set through setPrefAdapter supplies both the entries and the
 * GameSDK context, so it must be set before any lookup.
 */
package generalClass;

import SDKList.PrefList;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.syvinia.loginsdk.LoginActivity;
import com.syvinia.preferences.ChangePasswordFragment;
import com.syvinia.preferences.PlatformActivity;
import com.syvinia.preferences.PrefAdapter;

import java.util.LinkedList;

public class PrefListener implements AdapterView.OnItemClickListener,View.OnClickListener,DialogInterface.OnClickListener {
    private PrefAdapter prefAdapter;
    public void setPrefAdapter(PrefAdapter prefAdapter){
        this.prefAdapter=prefAdapter;
    }
    public PrefAdapter getPrefAdapter(){
        return this.prefAdapter;
    }
    public LinkedList<PrefList> getPrefList(){
        return getPrefAdapter().getPrefList();
    }
    public PrefList getPrefList(int position){
        return getPrefAdapter().getPrefList(position);
    }
    /**
     * Item and view clicks are not handled; only dialog clicks and the game entry point redirect.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onClick(View view) {

    }

    public Context getContext(){
        return prefAdapter.getGameSDK().getContext();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The clicked index is used as a position in the adapter's list, and the id argument plays
        // no part on this path.
        redirectActivity(i,"sdk","0");
    }
    /**
     * Entry point for the game side: the adapter is stored first because both the lookup and
     * getContext read it.
     */
    public void redirectActivity(PrefAdapter prefAdapter,String id){
        setPrefAdapter(prefAdapter);
        redirectActivity(0,"game",id);
    }
    /**
     * For "game" the first entry whose id matches wins, e.g. ids [3, 0, 0] with id "0" picks
     * position 1; an unknown type or id leaves prefList null and nothing happens.
     */
    public void redirectActivity(int i,String type,String id){
        PrefList prefList=null;
        if("sdk".equals(type)){
            prefList=getPrefList(i);
        }else if("game".equals(type)){
            LinkedList<PrefList> prefLists= getPrefList();
            for(int l=0;l<prefLists.size();l++){
                if(id.equals(prefLists.get(l).getId())){
                    prefList=prefLists.get(l);break;
                }
            }
        }
        if(prefList!=null){
            String type_prefList=prefList.getType();
            String id_prefList=prefList.getId();
            String url=prefList.getUrl();
            String title=prefList.getText();
            // Id "0" always means change password whatever the entry's own type; other ids open
            // PlatformActivity with the entry's url and title only when the entry type is "2",
            // otherwise nothing opens.
            switch (id_prefList) {
                case "0":
                    redirect(new ChangePasswordFragment(),type);
                    break;
                default:
                    if (type_prefList.equals("2")){
                        Intent intent=new Intent();
                        intent.setClass(getContext(),PlatformActivity.class);
                        intent.putExtra("url",url);
                        intent.putExtra("title",title);
                        getContext().startActivity(intent);
                    }
                    break;
            }
        }
    }
    /**
     * The sdk path relies on Redirect.redirectToFragment, which requires the context to be a
     * LoginActivity; the game path starts LoginActivity with from=game instead and the fragment
     * goes unused.
     */
    private void redirect(Fragment fragment,String type){
        if("sdk".equals(type)){
            getPrefAdapter().getGameSDK().getRedirect().redirectToFragment(fragment,
                    MResource.getIdByName(getContext(),"id","content_frame"),
                    "ChangePasswordFragment");
        }else if("game".equals(type)){
            Intent intent=new Intent();
            intent.setClass(getContext(),LoginActivity.class);
            intent.putExtra("from","game");
            getContext().startActivity(intent);
        }
    }
}
