package com.zaldalix.xiliuji.data.model;

/**
 * One cell of the emoji picker: the drawable id, the key typed into the text (e.g. "[开心]") and
 * the drawable's name. A cell with id 0 is empty.
 */
public class Emoji {

    private int id;
    private String character;
    private String faceName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        this.character = character;
    }

    public void setFaceName(String faceName) {
        this.faceName = faceName;
    }
}
