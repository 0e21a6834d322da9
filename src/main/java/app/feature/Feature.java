/*
 * Holds one feature row: id, name, description, optional icon resource, group id and favourite
 * flag. All are set once by the constructor and only read through getters; with no setters, a
 * changed favourite shows up as a new instance, as the DAO queries build.
 */
package app.feature;

public class Feature {
    public Feature(
            int id,
            String name,
            String description,
            Integer iconRes,
            int group_id,
            boolean isFavorite
    ){
        this.id = id;
        this.name = name;
        this.description = description;
        this.iconRes = iconRes;
        this.groupId = group_id;
        this.favorite = isFavorite;
    }

    public int getId() {
        return id;
    }
    public boolean isFavorite() {
        return favorite;
    }

    public String getName() {
        return name;
    }

    /**
     * May be null; FeatureAdapter then clears the icon background.
     */
    public Integer getIconRes() {
        return iconRes;
    }

    public String getDescription() {
        return description;
    }

    public int getGroupId() {
        return groupId;
    }

    private String description;
    private int id;
    private String name;
    private Integer iconRes;
    private int groupId;
    private boolean favorite;
}
