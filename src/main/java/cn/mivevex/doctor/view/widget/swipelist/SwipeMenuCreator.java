package cn.mivevex.doctor.view.widget.swipelist;

/**
 * Fills the menu that each row of a SwipeMenuListView reveals.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
