/*
 * Swaps fragments inside an activity's container views through the support FragmentManager:
 * R.id.main for the main screens and R.id.mainLogin for login screens. Child-style calls hide what
 * is showing and stack the new fragment with a back-stack entry, so Back returns to it. Section
 * calls clear the back stack and replace the container's content, and the close calls pop one
 * entry. All methods share the activity's single back stack, so the main and login variants affect
 * each other's entries.
 */
package com.ralvador.hk.Utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ralvador.hk.R;

public class FragmentHelper
{
    public static void startChildFragment(FragmentActivity activity, Fragment fragment)
    {
        FragmentManager fm = activity.getSupportFragmentManager();

        Fragment currentFragment = fm.findFragmentById(R.id.main);

        // Adding rather than replacing keeps the hidden fragment alive with its view, and the
        // back-stack entry makes a Back press reverse both the add and the hide.
        FragmentTransaction fragTrans = activity.getSupportFragmentManager().beginTransaction();
        if (currentFragment != null)
        {
            fragTrans.hide(currentFragment);
        }
        fragTrans.add(R.id.main, fragment);
        fragTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragTrans.addToBackStack(null);
        fragTrans.commit();
    }

    public static void startSlideFragment(FragmentActivity activity, Fragment fragment)
    {
        FragmentManager fm = activity.getSupportFragmentManager();

        Fragment currentFragment = fm.findFragmentById(R.id.main);

        FragmentTransaction fragTrans = activity.getSupportFragmentManager().beginTransaction();
        if (currentFragment != null)
        {
            fragTrans.hide(currentFragment);
        }
        // An already added fragment is only shown, with no back-stack entry.
        // commitAllowingStateLoss lets this run after the activity saved its state, at the cost of
        // the change being lost on restore. With a null fragment nothing is committed, so the hide
        // is dropped too.
        if(fragment!=null)
        {
            if (fragment.isAdded())
            {
                fragTrans.show(fragment).commitAllowingStateLoss();
            }
            else
            {
                fragTrans.add(R.id.main, fragment).addToBackStack(null).commitAllowingStateLoss();
            }
        }
    }

    public static void fragmentStartChildFragmentByLayoutID(FragmentActivity activity, Fragment fragment,int LayoutID)
    {
        FragmentManager fm = activity.getSupportFragmentManager();

        Fragment currentFragment = fm.findFragmentById(LayoutID);

        FragmentTransaction fragTrans = activity.getSupportFragmentManager().beginTransaction();
        if (currentFragment != null)
        {
            fragTrans.hide(currentFragment);
        }
        if(fragment!=null)
        {
            if (fragment.isAdded())
            {
                fragTrans.show(fragment).commit();
            }
            else
            {
                // replace removes every fragment currently in LayoutID before adding the new one,
                // and the back-stack entry lets Back undo that. A plain commit throws if the
                // activity state is already saved.
                fragTrans.replace(LayoutID, fragment).addToBackStack(null).commit();
            }
        }
    }

    public static void fragmentStartChildFragmentByLayoutIDWithNoBackStack(FragmentActivity activity, Fragment fragment,int LayoutID)
    {
        FragmentManager fm = activity.getSupportFragmentManager();

        Fragment currentFragment = fm.findFragmentById(LayoutID);

        FragmentTransaction fragTrans = activity.getSupportFragmentManager().beginTransaction();
        if (currentFragment != null)
        {
            fragTrans.hide(currentFragment);
        }
        if(fragment!=null)
        {
            if (fragment.isAdded())
            {
                fragTrans.show(fragment).commit();
            }
            else
            {
                // Without a back-stack entry, Back can't restore the replaced fragments.
                fragTrans.replace(LayoutID, fragment).commit();
            }
        }
    }

    public static void changeSection(FragmentActivity activity, Fragment fragment)
    {
        // For an already added fragment the whole back stack is popped first; a null name with
        // POP_BACK_STACK_INCLUSIVE pops every entry.
        if (fragment.isAdded())
        {
            activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        try
        {
            FragmentTransaction fragTrans = activity.getSupportFragmentManager().beginTransaction();
            fragTrans.replace(R.id.main, fragment);
            fragTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragTrans.commitAllowingStateLoss();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void callbackFragment(FragmentActivity activity, Fragment fragment)
    {
        // The count is read once and one pop is queued per entry. The pops are queued ahead of the
        // replace transaction below, so the stack is emptied before the new fragment goes in.
        int BackStackCount = activity.getSupportFragmentManager().getBackStackEntryCount();
        for(int i=0;i<BackStackCount;i++)
        {
            activity.getSupportFragmentManager().popBackStack();
        }

        try
        {
            FragmentTransaction fragTrans = activity.getSupportFragmentManager().beginTransaction();
            fragTrans.replace(R.id.main, fragment);
            fragTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragTrans.commit();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    public static void closeTopFragment(FragmentActivity activity)
    {
        // Guards against an empty back stack. popBackStack is asynchronous, so the top fragment
        // leaves on the next pending-operation pass.
        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            activity.getSupportFragmentManager().popBackStack();
        }
    }


    public static void startLoginChildFragment(FragmentActivity activity, Fragment fragment)
    {
        FragmentManager fm = activity.getSupportFragmentManager();

        Fragment currentFragment = fm.findFragmentById(R.id.mainLogin);

        FragmentTransaction fragTrans = activity.getSupportFragmentManager().beginTransaction();
        if (currentFragment != null)
        {
            fragTrans.hide(currentFragment);
        }
        fragTrans.add(R.id.mainLogin, fragment);
        fragTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragTrans.addToBackStack(null);
        fragTrans.commit();
    }

    public static void changeLoginSection(FragmentActivity activity, Fragment fragment)
    {
        // Clears the whole back stack unconditionally before replacing the login container.
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragTrans = activity.getSupportFragmentManager().beginTransaction();
        fragTrans.replace(R.id.mainLogin, fragment);
        fragTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragTrans.commit();
    }

    public static void closeLoginTopFragment(FragmentActivity activity)
    {
        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            activity.getSupportFragmentManager().popBackStack();
        }
    }
}
