/*
 * Holds a user's account data, tokens, password fields and photo file as public fields, with plain
 * getters and setters. An instance is created either empty or from a decoded JWT, copying first
 * name, last name, user id and email from its claims. toString lists id, names, email and
 * username, leaving tokens, passwords and the photo out.
 */
package com.torsatia.android.findsterduo.data.remote;

import com.auth0.android.jwt.JWT;

import java.io.File;
import java.util.Date;

public class RemoteUser{

    public RemoteUser(){}

    /**
     * Reads four claims by name from the decoded token into the matching fields; all other fields
     * stay null.
     */
    public RemoteUser(JWT jwt){
        this.first_name = jwt.getClaim("first_name").asString();
        this.last_name = jwt.getClaim("last_name").asString();
        this.user_id = jwt.getClaim("user_id").asInt();
        this.email = jwt.getClaim("email").asString();
    }

    public Integer user_id;

    public Boolean accepted_terms;

    public String username;

    public String access_token;

    public String api_access_token;

    public String api_refresh_token;

    public Date api_access_token_exp;

    public File foto;

    public Date updated_at;

    public String email;

    public String first_name;

    public String last_name;

    public String password;

    public String old_password;

    public String new_password;

    public String timezone;

    public String getToken(){
        // Returns api_access_token, not access_token.
        return api_access_token;
    }

    public String getEmail(){
        return email;
    }

    public int getUser_id() {
        // Unboxes user_id, so user_id must be set first, for example by setUser_id or the JWT
        // constructor; the no-argument constructor leaves it null.
        return user_id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getPassword() {
        return password;
    }

    public File getFoto() { return foto; };

    public String getFull_name(){
        // Joins the names with a space; a null last name gives the first name followed by " null".
        return first_name + " " + last_name;
    }

    public void setEmail(String email){
        this.email = email;
    }

    public void setUser_id(int user_id) { this.user_id = user_id; }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFoto(File foto) {
        this.foto = foto;
    }

    @Override
    public String toString() {
        String ret = "ID: " + user_id + ", Name: " + first_name + " " + last_name + ", Email: " + email + ", Username: " + username;
        return ret;
    }
}
